/*
 * Shows a location warning whose text and button layout depend on warningLevel, an integer taken
 * from the arguments. onCreateDialog wires the settings, standby and continue buttons and the
 * checkbox to onClick and fills the view once with updateContent; onResume then reloads
 * warningLevel and showContinueButton from the arguments and fills it again. Standby and continue
 * store the checkbox state in the default shared preferences under a key ending in the level,
 * report 0 or 1 to the target fragment when it implements GpsWarningListener, and dismiss.
 */
package app.dialogs;

import app.R;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import app.broadcast.CompatUtils;

public class GpsWarningDialogFragment extends DialogFragment implements View.OnClickListener {


	public interface GpsWarningListener {
		/**
		 * id is 0 for standby and 1 for continue, as sent by onClick.
		 */
		void onWarningOptionChosen(int id);
	}


	/**
	 * Read from the KEY_WARNINGLEVEL argument in onResume with a default of 0, which updateContent
	 * treats as an unknown level.
	 */
	public int warningLevel;
	public boolean showContinueButton;
	public TextView messageView;
	public Button settingsButton;
	public Button continueButton;
	public View detailsView;
	public Context appContext;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The application context is used for the color lookup in onStart and the preferences.
		appContext = getContext().getApplicationContext();
	}


	/**
	 * From API 24 (Android N) the conversion goes through CompatUtils.fromHtmlCompat; older
	 * releases use the deprecated single-argument Html.fromHtml.
	 */
	public static Spanned toSpanned(String text) {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			return CompatUtils.fromHtmlCompat(text);
		} else {
			@SuppressWarnings("deprecation")
			Spanned rv = Html.fromHtml(text);
			return rv;
		}
	}


	/**
	 * Called to instantiate the dialog. Creates and populates the text view.
	 * 
	 * @param savedInstanceState If non-null, this fragment is being re-constructed
	 * from a previous saved state as given here.
	 *
	 * @return the created dialog
	 */
	@SuppressLint("InflateParams")
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {



		// Create view with a TextView

		LayoutInflater inflater = getActivity().getLayoutInflater();

		@SuppressLint("InflateParams")
		View view = inflater.inflate(R.layout.gps_warning_dialog_layout, null);

		messageView = view.findViewById(R.id.warning_text);
		settingsButton = view.findViewById(R.id.btn_settings);
		continueButton = view.findViewById(R.id.btn_continue);
		Button btnStand = view.findViewById(R.id.btn_standby);
		detailsView = view.findViewById(R.id.divider);
		CheckBox dontshow = view.findViewById(R.id.checkbox_dontshow);



		settingsButton.setOnClickListener(this);
		btnStand.setOnClickListener(this);
		continueButton.setOnClickListener(this);
		// The checkbox shares this listener but matches no branch in onClick, so a tick only
		// counts when standby or continue reads it.
		dontshow.setOnClickListener(this);

		// Here warningLevel and showContinueButton still hold whatever was assigned before (0 and
		// false unless set), since the arguments are first read in onResume, which calls
		// updateContent again.
		updateContent();

		androidx.appcompat.app.AlertDialog.Builder dialogBuilder =
				new androidx.appcompat.app.AlertDialog.Builder(this.getActivity());

		dialogBuilder.setView(view);

		dialogBuilder.setTitle(getString(R.string.title_dlg_gpswarning));

		return dialogBuilder.create();
	}


	@Override
	public void onClick(View v) {

		if (v.getId() == R.id.btn_settings) {

			Activity activity = getActivity();
			// Without an attached activity the location settings screen is not opened and the
			// dialog stays open.
			if (activity != null) {
				Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				activity.startActivity(intent);
				dismiss();
			}

		}
		else if (v.getId() == R.id.btn_standby){

			// The checkbox state is saved per level, for example under key HideWarningDialogue_3
			// for level 3, and apply writes it asynchronously.
			PreferenceManager.getDefaultSharedPreferences(appContext).edit().putBoolean("HideWarningDialogue_" + warningLevel,
					((CheckBox) getDialog().findViewById(R.id.checkbox_dontshow)).isChecked()).apply();
			// Inform listener about standby
			if (getTargetFragment() instanceof GpsWarningListener)
				((GpsWarningListener)getTargetFragment()).onWarningOptionChosen(0);

			dismiss();
		}
		else if (v.getId() == R.id.btn_continue){

			PreferenceManager.getDefaultSharedPreferences(appContext).edit().putBoolean("HideWarningDialogue_" + warningLevel,
					((CheckBox) getDialog().findViewById(R.id.checkbox_dontshow)).isChecked()).apply();
			// Inform listener to finish race anyway w/o GPS
			if (getTargetFragment() instanceof GpsWarningListener)
				((GpsWarningListener)getTargetFragment()).onWarningOptionChosen(1);

			dismiss();
		}
	}

	public void updateContent() {
		// Beyond levels 2 to 5, levels 6 and 7 force the continue button on and make settings
		// INVISIBLE, keeping its space, while hiding the details divider; level 8 hides settings
		// but shows details and leaves continue at its current visibility; level 9 shows settings,
		// details and continue regardless of showContinueButton.
		switch (warningLevel){
			// Levels 2 to 5: settings and details shown, continue button optional
			case 2: {
				String message = getString(2131951889);

				CharSequence text = toSpanned(message);

				messageView.setText(text);

				settingsButton.setVisibility(View.VISIBLE);
				detailsView.setVisibility(View.VISIBLE);

				if (showContinueButton)
					continueButton.setVisibility(View.VISIBLE);
				else
					continueButton.setVisibility(View.GONE);

				break;
			}

			case 3: {
				String message = getString(2131951888);

				CharSequence text = toSpanned(message);

				messageView.setText(text);

				settingsButton.setVisibility(View.VISIBLE);
				detailsView.setVisibility(View.VISIBLE);

				if (showContinueButton)
					continueButton.setVisibility(View.VISIBLE);
				else
					continueButton.setVisibility(View.GONE);

				break;
			}

			case 4: {
				String message = getString(2131951891);

				CharSequence text = toSpanned(message);

				messageView.setText(text);

				settingsButton.setVisibility(View.VISIBLE);
				detailsView.setVisibility(View.VISIBLE);

				if (showContinueButton)
					continueButton.setVisibility(View.VISIBLE);
				else
					continueButton.setVisibility(View.GONE);

				break;
			}

			case 5: {
				String message = getString(2131951890);

				CharSequence text = toSpanned(message);

				messageView.setText(text);

				settingsButton.setVisibility(View.VISIBLE);
				detailsView.setVisibility(View.VISIBLE);

				if (showContinueButton)
					continueButton.setVisibility(View.VISIBLE);
				else
					continueButton.setVisibility(View.GONE);

				break;
			}

			case 6: {
				String message = getString(2131951892);

				CharSequence text = toSpanned(message);

				messageView.setText(text);

				settingsButton.setVisibility(View.INVISIBLE);
				detailsView.setVisibility(View.GONE);
				continueButton.setVisibility(View.VISIBLE);
				break;
			}

			case 7: {
				String message = getString(2131951831);

				CharSequence text = toSpanned(message);

				messageView.setText(text);

				settingsButton.setVisibility(View.INVISIBLE);
				detailsView.setVisibility(View.GONE);
				continueButton.setVisibility(View.VISIBLE);
				break;
			}

			case 8: {
				String message = getString(2131951830);

				CharSequence text = toSpanned(message);

				messageView.setText(text);

				settingsButton.setVisibility(View.INVISIBLE);
				detailsView.setVisibility(View.VISIBLE);
				break;
			}

			case 9: {
				String message = getString(2131951832);

				CharSequence text = toSpanned(message);

				messageView.setText(text);

				settingsButton.setVisibility(View.VISIBLE);
				detailsView.setVisibility(View.VISIBLE);
				continueButton.setVisibility(View.VISIBLE);
				break;
			}

			// Any other level, including the default 0, only replaces the text and leaves every
			// button and the divider as previously set.
			default:

				String defaultError = "This dialogue should not have been shown: " + warningLevel;
				CharSequence error = toSpanned(defaultError);
				messageView.setText(error);

		}
	}

	@Override
	public void onResume() {
		super.onResume();

		Bundle args = getArguments();

		if (args != null){
			// Missing keys fall back to 0 and false; a null Bundle leaves both fields untouched.
			warningLevel =  args.getInt("KEY_WARNINGLEVEL", 0);
			showContinueButton =  args.getBoolean("KEY_FOCRECONTINUEBUTTON", false);
		}

		updateContent();
	}

	/**
	 *  Colors the title divider of the dialog
	 */
	@Override
	public void onStart() {
		super.onStart();

		// The divider is found by name among the platform ids and colored with appContext from
		// onCreate; when the theme lacks it the view is null and nothing is colored.
		int dividerId = getResources().getIdentifier("titleDivider", "id", "android");
		// Set title divider color
		View divider = getDialog().findViewById(dividerId);



		if(divider != null){
			int themeColor = ContextCompat.getColor(appContext, R.color.colorBack);
			divider.setBackgroundColor(themeColor);
		}
	}
}
