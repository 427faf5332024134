package app.dialogs;

import app.R;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

/**
 * Frameless dialog whose layout supplies its own finish button. It has no AlertDialog buttons.
 */
public class PlanFinishedDialogFragment extends DialogFragment implements View.OnClickListener{


	public interface PlanFinishedCallback	{
		/**
		 * Receives the dialog instance itself.
		 */
		void onFinishClicked(PlanFinishedDialogFragment dlg);
	}

	/**
	 * Receiver of the finish event: the target fragment or the activity.
	 */

	public PlanFinishedCallback callback;

	/**
	 * Connects the callback from the target fragment or the activity.
	 *
	 *  */

	@Override
	public void onAttach(Activity ctx) {
		super.onAttach(ctx);
		// A target fragment takes precedence over the activity. Either must implement
		// PlanFinishedCallback, or attaching throws.
		try {

			// Get callback from the target fragment if set, else from the activity
			if (this.getTargetFragment() != null) {
				callback = (PlanFinishedCallback) this.getTargetFragment();
			}
			else {
				callback = (PlanFinishedCallback) ctx;
			}
		}
		catch (ClassCastException e) {
			throw new ClassCastException(ctx.toString()
					+ " must implement PlanFinishedFragmentDialogCallback");
		}
	}



	@Override
	public void onClick(View v) {

		// The dialog does not dismiss itself; closing is left to the callback.
		if (v.getId() == R.id.btn_finish){
			if (callback != null)
				callback.onFinishClicked(this);

		}
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// setStyle has to run before the dialog is created, so it is called in onCreate.
		setStyle(DialogFragment.STYLE_NO_FRAME, R.style.AppThemeDialog4);
	}

	/**
	 * Called to instantiate the view. Creates the view and connects the button.
	 * @param savedInstanceState If non-null, this fragment is being re-constructed
	 * from a previous saved state as given here.
	 *
	 * @return View the dialog's view
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Inflate dialog view
		@SuppressLint("InflateParams")
		View v = inflater.inflate(R.layout.plan_finished_dialog, container, false);

		// Find controls and set
		Button btnFinish = v.findViewById(R.id.btn_finish);
		btnFinish.setOnClickListener(this);

		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy()	{
		// After destroy, clicks reach no callback because of the null check in onClick.
		super.onDestroy();

		// Remove callback interface
		callback = null;
	}

}
