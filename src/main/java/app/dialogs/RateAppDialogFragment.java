package app.dialogs;

import app.R;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import app.dialog.FeedbackDialogListener;

/**
 * Asks the user to rate the app. Every click on the rate button reports feedback code 5 to the
 * listener.
 */
public class RateAppDialogFragment extends DialogFragment implements View.OnClickListener {


	public FeedbackDialogListener listener;
	public Context appContext;

	/**
	 * Called when the fragment is created.
	 * 	 
	 * @param savedInstanceState If the fragment is being re-created from a previous
	 * saved state, this is the state.
	 */
	@Override	
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

	}

	@Override
	public void onAttach(Activity ctx) {
		super.onAttach(ctx);
		// The application context is kept for the color lookup in onStart.
		appContext = ctx.getApplicationContext();
		// A target fragment takes precedence over the activity. Either must implement
		// FeedbackDialogListener, or attaching throws.
		try {

			// Get listener from the target fragment if set, else from the activity
			if (this.getTargetFragment() != null) {
				listener = (FeedbackDialogListener) this.getTargetFragment();
			}
			else {
				listener = (FeedbackDialogListener) ctx;
			}
		}
		catch (ClassCastException e) {
			throw new ClassCastException(ctx.toString()
					+ " must implement FeedbackDialogListener");
		}
	}
	
	@Override
	public void onClick(View v) {
		
		if (v.getId() == R.id.btn_rateapp){
			// Open web site for rating app
			Context context = RateAppDialogFragment.this.getActivity();
		    
			// If no app can open the page, the exception is caught and the listener is still
			// notified below.
			try {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				
				// NEW_TASK starts the store listing as its own task instead of on this app's back
				// stack.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
						Intent.FLAG_ACTIVITY_NEW_TASK | 
						Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				
				intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.example.workouttracker"));
				context.startActivity(intent);
				
			}
			catch (Exception ex) {
				
			}
		}
		
		// Runs for every click that reaches this handler, including when the page could not be
		// opened.
		listener.onFeedbackSelected(this, 5);
	}

	/**
	 * Creates and populates the text view.
	 * @param savedInstanceState If non-null, this fragment is being re-constructed
	 * from a previous saved state as given here.
	 *
	 * @return the created dialog
	 */
	@SuppressLint("InflateParams")
	@Override
	public @NonNull Dialog onCreateDialog(Bundle savedInstanceState) {

		
		// Create the view with the message
		LayoutInflater inflater = getActivity().getLayoutInflater();

		View view = inflater.inflate(R.layout.rate_app_dialog_layout, null);

		TextView welcomeMessage = view.findViewById(R.id.txt_welcomemsg);

		// The welcome text is HTML from resources, parsed with the single-argument fromHtml on all
		// API levels.
		welcomeMessage.setText(Html.fromHtml(getString(R.string.feedback_welcome_msg)));
		
		// Add click listener to button
		ViewGroup titleView = view.findViewById(R.id.btn_rateapp);
		
		titleView.setOnClickListener(this);
		
		// Create the AlertDialog object and return it
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		// The title is the rating string followed by "!".
		String thanks = getString(R.string.action_rating_2) + "!";

		builder.setTitle(thanks);
		builder.setView(view);

		return builder.create();
	}

	/**
	 *  Colors the title divider of the dialog
	 */
	@Override
	public void onStart() {
		super.onStart();

		int dividerId = getResources().getIdentifier("titleDivider", "id", "android");
		// Set title divider color
		View divider = getDialog().findViewById(dividerId);


		if(divider != null){
			// The divider is colored only where the platform dialog has such a view.
			int themeColor = ContextCompat.getColor(appContext, R.color.colorBack);
			divider.setBackgroundColor(themeColor);
		}
	}

	/**
	 * Called when the fragment is resumed.
	 */
	@Override	
	public void onResume() {

		super.onResume();

	}	
}
