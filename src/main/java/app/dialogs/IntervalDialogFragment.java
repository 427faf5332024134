/*
 * Shows a workout's interval list in an alert dialog, built from the JSON object in the public
 * `intervalData` field, which must be set before the dialog is created. `onCreateDialog` inflates
 * the layout, keeps its row container and takes the title from the JSON `title` key, falling back
 * to a string resource. `onResume` then rebuilds the rows from `intervalarray`; each row gets a
 * colour marker and an HTML description of sport, speed bound and interval size. The OK button
 * dismisses the dialog, and `onStart` recolours the platform title divider when one exists.
 */
package app.dialogs;

import app.R;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;


import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.broadcast.ViewCompatUtils;
import app.workout2.SportTypes;
import app.workout2.UnitFormatter;
import androidx.core.content.ContextCompat;

public class IntervalDialogFragment extends androidx.fragment.app.DialogFragment implements DialogInterface.OnClickListener {

    public Context context;
	public UnitFormatter formatter;
    
	public JSONObject intervalData;
	
    public LinearLayout intervalContainer;
    
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        
        // The application context is kept because the formatter here and the colour lookup in
        // `onStart` both use it.
        context = activity.getApplicationContext();
        
        formatter = new UnitFormatter(context);
    
        try {
            getTargetFragment();
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement PremiumFeaturesDialogListener");
        }
    }
    

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Inflate an XML layout for the dialog
    	// Pass null as the parent view because its going in the dialog layout
        View view = getActivity().getLayoutInflater().inflate(R.layout.interval_dialog_layout, null);
        
		// Stored as a field because `onCreateDialog` runs before `onResume`, which fills this
		// container.
		intervalContainer = (LinearLayout) view.findViewById(R.id.app_dialog_interval_container);
 
        String dialogTitle = getString(R.string.app_interval_dialog_title);

        // A null `intervalData` or a missing `title` key leaves the default title; the exception
        // is only printed.
        if (intervalData != null){
        	try {
        		dialogTitle = intervalData.getString("title");
        	} catch (JSONException e) {
        		e.printStackTrace();
        	}
        }
        
        // Build the dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        
        builder.setTitle(dialogTitle);
        builder.setView(view);
      
        // Create a button that passes the click action to this fragment
        builder.setPositiveButton(R.string.app_ok, this);

        // Create the dialog object and return it
        return builder.create();
    }

	

	@Override
	public void onClick(DialogInterface dialog, int which) {
    	// Only the positive button dismisses; other button codes are ignored.
    	if (which == DialogInterface.BUTTON_POSITIVE){
    		dismiss();
    	}
    }


    
	@Override
	public void onResume() {
		super.onResume();
		
		 if (intervalData != null){
		 
	    	try {
				// `onResume` runs again each time the fragment returns to the foreground, so the
				// old rows are cleared first to avoid duplicates.
				intervalContainer.removeAllViews();
				
		    	// If `intervalarray` is missing, the outer catch leaves the container empty.
		    	JSONArray intervals = intervalData.getJSONArray("intervalarray");
		 
		    	for (int i = 0; i < intervals.length(); i++) {

					JSONObject oneinterval = intervals.getJSONObject(i);

	 				// This per-entry catch skips only the malformed interval. Keys read with
	 				// `getX` are required, and a missing one drops that row. Keys read with `optX`
	 				// fall back to the defaults shown.
	 				try {
	 			        int intervalType = oneinterval.getInt("intervaltype");
	 			        double size =  oneinterval.getDouble("intervalsize");
	 			        int indication =  oneinterval.getInt("intervalindication");
	 					int speed =  oneinterval.getInt("intervalspeed");
	 					int special = oneinterval.optInt("intervalspecial", -1);
	 					double minspeed =  oneinterval.getDouble("intervalminspeed");
	 					double maxspeed =  oneinterval.getDouble("intervalmaxspeed");
	 					boolean isPaceType = oneinterval.getBoolean("intervalispacetype");
	 				    int announce = oneinterval.optInt("intervalannounce", 0);
	 				    boolean stop = oneinterval.optBoolean("intervalstop", false);
	 				    int sport = oneinterval.optInt("intervalsport", -1);
	 				    int hrzone = oneinterval.optInt("intervalhrzone", 0);
	 				    int minhr = oneinterval.optInt("intervalminhr", 0);
	 				    int maxhr = oneinterval.optInt("intervalmaxhr", 250);

	 				    View entry = getLayoutInflater().inflate(R.layout.interval_dialog_entry, null);
	 				    
	 				    View indicator = entry.findViewById(R.id.interval_color_view);
	 				    final TextView descriptionTextView = (TextView) entry.findViewById(R.id.interval_description_textview);
	 				    

	 					// When `intervalsport` is absent, `sport` stays -1 and is passed to
	 					// `SportTypes.getById` as is.
	 					String sportstring = getString(SportTypes.getById(sport).nameResId);
	 						
	 					// format the description text
	 					String descriptionText = "";
	 					// The speed phrase stays empty unless `indication` is 0 and `speed` is 0,
	 					// 1 or 2. In that case the line ends in ", " with nothing after it.
	 					String speedString = "";
	 						
	 					if (indication == 0){		// speed indication
	 						
	 						if (speed == 0){			// minimum
	 							speedString = getString(R.string.app_interval_descr_at_least);
	 						}
	 						else if (speed == 1 ) {		// maximum
	 							speedString = getString(R.string.app_interval_descr_at_most);
	 						}
	 						else if (speed == 2) {		// ideal
	 							speedString = getString(R.string.app_interval_descr_target);
	 						}
	 						
	 					}
	 	
	 					String sizeString;
	 					// Type 0 formats `size` as a distance with two decimals. Any other type
	 					// casts it to long first, so a fraction is dropped: 90.7 is formatted as
	 					// 90.
	 					if (intervalType == 0) 	// size is space ...
	 						sizeString = formatter.formatDistanceDecimals(size, 2, true);
	 					else  {
	 						sizeString = formatter.formatMinSec((long)size);
	 					}
	 						
	 					// Specials 1 and 2 differ only in their prefix label and share one marker
	 					// colour. Any other value, including the default -1, colours the marker by
	 					// `speed`. A `speed` outside 0–2 leaves the layout's own colour.
	 					if (special == 1){		// border interval
	 						
	 						descriptionText += getString(R.string.app_borderinterval);
	 						descriptionText += ": ";
	 						
	 						descriptionText += sportstring;
	 						descriptionText += ", ";
	 				
	 						descriptionText += speedString;
	 						
	 						indicator.setBackgroundColor(getResources().getColor(R.color.app_wattmarker));

	 					}
	 					else if (special == 2){ // goal interval
	 						
	 				 		descriptionText += getString(R.string.app_goalinterval);
	 				 		descriptionText += ": ";
	 	
	 						descriptionText += sportstring;
	 						descriptionText += ", ";
	 				
	 						descriptionText += speedString;
	 						
	 						indicator.setBackgroundColor(getResources().getColor(R.color.app_wattmarker));

	 					}
	 					else {
	 						
	 						descriptionText += sportstring;
	 						descriptionText += ", ";
	 				
	 						descriptionText += speedString;
	 		 	               
	 		            	if (speed == 0)
	 		            		indicator.setBackgroundColor(getResources().getColor(R.color.app_min));
	 		            	else if (speed == 1)
	 		            		indicator.setBackgroundColor(getResources().getColor(R.color.app_max));
	 		            	else if (speed == 2)
	 		            		indicator.setBackgroundColor(getResources().getColor(R.color.app_ideal));
	 					}
						
	 					// add size
	 					descriptionText += "<br> ";
	 					// The `<br>` only breaks the line because the text is parsed as HTML
	 					// below, which puts the size on a second line.
	 					descriptionText += sizeString;
	 						
	 					// API N and later go through the flag-taking helper; older releases use
	 					// the single-argument `Html.fromHtml`.
	 					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
	     					descriptionTextView.setText (ViewCompatUtils.fromHtmlFlags(descriptionText));
	     				} else {
	     					descriptionTextView.setText (Html.fromHtml(descriptionText));
	     				}
	 			
	 					intervalContainer.addView(entry);

	 				} catch (JSONException e) {
		        		e.printStackTrace();
		        	}
				
		    	}
	    	} catch (JSONException e) {
        		e.printStackTrace();
        	}
		  	
	    }
	}

	@Override
	public void onStart() {
		
		super.onStart();
		
	    Resources res = getResources();
	    // The platform divider is looked up by name at runtime. `getIdentifier` returns 0 when no
	    // such id exists, `findViewById` then yields null, and the guard below skips the
	    // recolouring.
	    int dividerId = res.getIdentifier("titleDivider", "id", "android");
	    View titleDivider = getDialog().findViewById(dividerId);
	    
	    if (titleDivider != null) {
	        int textColor = ContextCompat.getColor(context, R.color.app_apptheme_8);
	        titleDivider.setBackgroundColor(textColor);
	    }
		
	}
	


}
