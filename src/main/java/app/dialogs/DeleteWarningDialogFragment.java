package app.dialogs;

import app.R;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import app.broadcast.CompatUtils;

/**
 * Warning dialog asking to confirm a delete request.
 */
public class DeleteWarningDialogFragment extends DialogFragment {

	/**
	 * Implemented by the hosting activity and called only from the delete button.
	 */
	public interface DeleteWarningDialogListener {
		void onDeleteConfirmed();
	}

	public TextView messageView;
	public String title;
	public DeleteWarningDialogListener listener;
	public Context appContext;

	@Override
	public void onAttach(Activity ctx) {
		super.onAttach(ctx);
		// The application context is kept for the color lookup in onStart.
		appContext = ctx.getApplicationContext();
		try {
			// Only the activity serves as listener, never a target fragment. Attaching to an
			// activity without the interface throws.
			listener = (DeleteWarningDialogListener) ctx;
		}
		catch (ClassCastException e) {
			throw new ClassCastException(ctx.toString()
					+ " must implement DeleteWarningDialogListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle data = getArguments();
		// Requires arguments with a "title" entry. Without arguments, getArguments returns null
		// and this line throws.
		title = data.getString("title");
	}

	/**
	 * Called to instantiate the dialog. Creates and populates the text view.
	 * 
	 * @param savedInstanceState If non-null, this fragment is being re-constructed
	 * from a previous saved state as given here.
	 * @return the created dialog
	 */
	@SuppressLint("InflateParams")
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		// Get text
		String text = getString(R.string.del_warning_text);

		// Create view with a TextView

		LayoutInflater inflater = getActivity().getLayoutInflater();

		@SuppressLint("InflateParams")
		View view = inflater.inflate(R.layout.delete_dialog_layout, null);

		messageView = view.findViewById(R.id.CancelWarningText);

		Spanned spannedText;
		// Uses the newer HTML parser on API 24 and later, and the deprecated Html.fromHtml below
		// that.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			spannedText = CompatUtils.fromHtmlCompat(text);
		} else {
			@SuppressWarnings("deprecation")
			Spanned spanned = Html.fromHtml(text);
			spannedText = spanned;
		}

		messageView.setText(spannedText);

		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this.getActivity());

		// Set dialog title, view
		dialogBuilder.setTitle(title);
		dialogBuilder.setView(view);

		// Add action buttons
		dialogBuilder.setPositiveButton(R.string.delete_btn_label, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface v, int which) {
				if (listener != null)
					listener.onDeleteConfirmed();
				dismiss();
			}
		});

		return dialogBuilder.create();
	}

	/**
	 *  Colors the title divider of the dialog
	 */
	@Override
	public void onStart() {
		super.onStart();

		// The divider is looked up by name in the platform package. Where the dialog has no such
		// view the lookup yields null, and no color is applied.
		int dividerId = getResources().getIdentifier("titleDivider", "id", "android");
		// Set title divider color
		View divider = getDialog().findViewById(dividerId);


		if(divider != null){
			int themeColor = ContextCompat.getColor(appContext, R.color.colorBack);
			divider.setBackgroundColor(themeColor);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

}
