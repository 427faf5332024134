/*
 * Shows a number-picker dialog for one body measurement chosen by a type code, and reports the
 * picked value in metric units to a callback. onAttach takes the callback from the target
 * fragment, or else from the host activity. onCreate restores bodySize and unitType from saved
 * state, then from arguments, and otherwise falls back to defaults. onCreateDialog then builds the
 * pickers for that type, seeded from bodySize. currentValueMetric reads the pickers back and is
 * used both by the positive button and when state is saved, so the pickers must exist before
 * either runs.
 */
package app.dialogs;

import app.R;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.text.DecimalFormat;

import app.workout2.UnitFormatter;

/**
 * All three dialog buttons are routed to this class's onClick, which tells them apart by the
 * button constant.
 */
public class BodySizeDialog extends DialogFragment implements
		DialogInterface.OnClickListener {

	public interface BodySizeCallback {
		/**
		 * Called when the dialog is finished. When the discard button is
		 * clicked, bodySize will be -1.
		 * 
		 * @param bodySize
		 *            in meters or KG
		 * @param type
		 *            the measurement type
		 */
		void onBodySizeChanged(double bodySize, int type);
	}

	/**
	 * Metric value used to seed the pickers; any value of zero or below makes onCreateDialog show
	 * the per-type default instead.
	 */
	public double bodySize;
	/**
	 * Holds one of the TYPE_ constants; onCreate maps any unknown argument value to TYPE_WEIGHT.
	 */
	public int unitType;

	// 0 = weight
	// 1 = height
	// 2 = shoulder width
	// 3 = bicep size
	// 4 = torso length
	// 5 = inseam length
	public static final int TYPE_WEIGHT = 0;
	public static final int TYPE_HEIGHT = 1;
	public static final int TYPE_SHOULDER_WIDTH = 2;
	public static final int TYPE_BICEP_SIZE = 3;
	public static final int TYPE_TORSO_LENGTH = 4;
	public static final int TYPE_INSEAM_LENGTH = 5;

	// value 1 is the large value, value 2 is the decimal part
	public NumberPicker value1Picker = null;
	/**
	 * Set only for the weight and inseam types; the single-picker types leave it untouched.
	 */
	public NumberPicker value2Picker = null;
	public TextView valueSeparator;

	public BodySizeCallback callback;

	/**
	 * Created in onCreate from the activity and used both to scale bodySize for display and to
	 * scale picker values back.
	 */
	public UnitFormatter unitConverter;

	/**
	 * Joins the whole-number picker and the tenths picker into one number, then scales it to
	 * metric. For inseam, 85 and 4 give 85.4, then 85.4 / 100 = 0.854. A type with no case here,
	 * such as TYPE_HEIGHT, returns 0.0.
	 */
	public double currentValueMetric() {
		double value = 0.0;
		double value1 = 0;
		double value2 = 0;
		switch (unitType) {
		case TYPE_WEIGHT:
			value1 = value1Picker.getValue();
			value2 = value2Picker.getValue();
			// The second picker is a single tenths digit, so 72 and 3 give 72 + 3 * 0.1 = 72.3
			// before conversion.
			value = value1 + value2 * 0.1;
			value = unitConverter.weightToKg(value);
			break;
		case TYPE_SHOULDER_WIDTH:
		case TYPE_BICEP_SIZE:
		case TYPE_TORSO_LENGTH:
			value1 = value1Picker.getValue();
			// The single-picker types have no decimal part, so only value1 is converted.
			value = unitConverter.lengthToM(value1);
			break;
		case TYPE_INSEAM_LENGTH:
			value1 = value1Picker.getValue();
			value2 = value2Picker.getValue();
			value = (value1 + value2 * 0.1) / 100;
			break;
		}
		return value;
	}

	/**
	 * Prefers the target fragment so a dialog opened from a fragment reports there; a host that
	 * lacks the interface gets a ClassCastException with a clearer message.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Verify that the host activity implements the callback interface
		try {
			// If fragment comes from fragment
			if (getTargetFragment() != null) {
				callback = (BodySizeCallback) getTargetFragment();
				// If fragment comes from activity
			} else {
				callback = (BodySizeCallback) activity;
			}

		} catch (ClassCastException e) {
			// The activity doesn't implement the interface, throw exception
			throw new ClassCastException(activity.toString() + " must implement mBodySizeDialogCallback");
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {

		// Positive reports the picked metric value, neutral (the delete button) reports -1, and
		// negative reports nothing.
		if (which == Dialog.BUTTON_POSITIVE) {
			if (callback != null) {
				callback.onBodySizeChanged(currentValueMetric(), unitType);
			}
		} else if (which == Dialog.BUTTON_NEUTRAL) {
			if (callback != null) {
				callback.onBodySizeChanged(-1, unitType);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be created here because onCreateDialog, which runs after onCreate, uses it at once.
		unitConverter = new UnitFormatter(getActivity());

		Bundle args = getArguments();

		// Saved state wins over the arguments, so a value picked before recreation survives; that
		// value is already metric because it comes from currentValueMetric.
		if (savedInstanceState != null) {
			bodySize = savedInstanceState.getDouble("si_value", -1);
			unitType = savedInstanceState.getInt("si_type", TYPE_WEIGHT);
		} else if (args != null) {
			bodySize = args.getDouble("value");
			int type = args.getInt("type");
			// Copies only known constants; any other value, for example 7, becomes TYPE_WEIGHT.
			switch (type) {
			case TYPE_WEIGHT:
				unitType = TYPE_WEIGHT;
				break;
			case TYPE_HEIGHT:
				unitType = TYPE_HEIGHT;
				break;
			case TYPE_SHOULDER_WIDTH:
				unitType = TYPE_SHOULDER_WIDTH;
				break;
			case TYPE_BICEP_SIZE:
				unitType = TYPE_BICEP_SIZE;
				break;
			case TYPE_TORSO_LENGTH:
				unitType = TYPE_TORSO_LENGTH;
				break;
			case TYPE_INSEAM_LENGTH:
				unitType = TYPE_INSEAM_LENGTH;
				break;
			default:
				unitType = TYPE_WEIGHT;
				break;
			}
		} else {
			// With no arguments, -1 makes onCreateDialog use the defaults.
			bodySize = -1.0;
			unitType = TYPE_WEIGHT;
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		int value1;
		int value2;

		String title = null;

		LayoutInflater factory = LayoutInflater.from(getActivity());

		View textEntryView = null;
		switch (unitType) {
		case TYPE_WEIGHT:
			textEntryView = factory.inflate(R.layout.weight_dialog, null);
			title = getString(R.string.user_info_weight);

			// The value returned by kgToPounds is what gets split across the two pickers.
			double currentWeight = unitConverter.kgToPounds(bodySize);

			value1 = 0;
			value2 = 0;
			// If the converted weight is not positive, the 60.0 default is shown instead. Example:
			// 72.34 rounds to 723 tenths, split into 72 and 3.
			if (currentWeight > 0) {
				long tenths = Math.round(currentWeight * 10);
				value1 = (int) (tenths / 10);

				value2 = (int) (tenths % 10);
			} else {
				// defaults
				value1 = 60;
				value2 = 0;
			}

			value1Picker = (NumberPicker) textEntryView.findViewById(R.id.value1);

			// The upper bound is 200 passed through kgToPounds and rounded to a whole number.
			int maxWeight = (int) Math.round(unitConverter.kgToPounds(200));
			value1Picker.setMinValue(0);
			value1Picker.setMaxValue(maxWeight);
			value1Picker.setValue(value1);

			value2Picker = (NumberPicker) textEntryView.findViewById(R.id.value2);

			value2Picker.setMinValue(0);
			value2Picker.setMaxValue(9);
			value2Picker.setValue(value2);

			valueSeparator = (TextView) textEntryView.findViewById(R.id.value_separator);
			// Uses the default locale's decimal separator, so a locale that writes decimals with a
			// comma shows a comma between the pickers.
			DecimalFormat format = new DecimalFormat();
			final char symbol = format.getDecimalFormatSymbols().getDecimalSeparator();
			valueSeparator.setText(Character.toString(symbol));

			break;

		case TYPE_HEIGHT:
			// this type shows no picker and no title
			break;
		case TYPE_SHOULDER_WIDTH:
			textEntryView = factory.inflate(R.layout.body_height_dialog, null);
			title = getString(R.string.shoulder_width_label);

			value1Picker = (NumberPicker) textEntryView.findViewById(R.id.value1);

			// The bounds are 0.40 m and 2.0 m run through toSmallLength and rounded, so each
			// picker step is one whole small unit.
			value1Picker.setMinValue((int) Math.round(unitConverter.toSmallLength(.40)));

			value1Picker.setMaxValue((int) Math.round(unitConverter.toSmallLength(2.0)));
			if (bodySize > 0) {
				// A stored size that is not positive falls back to 0.7 m on the next line.
				value1Picker.setValue((int) Math.round(unitConverter.toSmallLength(bodySize)));
			} else {
				value1Picker.setValue((int) Math.round(unitConverter.toSmallLength(0.7)));
			}
			break;
		case TYPE_BICEP_SIZE:
			textEntryView = factory.inflate(R.layout.body_height_dialog, null);
			title = getString(R.string.bicep_size_label);

			value1Picker = (NumberPicker) textEntryView.findViewById(R.id.value1);

			// Bicep range is 0.20 m to 0.60 m, with a default of 0.4 m when no size is stored.
			value1Picker.setMinValue((int) Math.round(unitConverter.toSmallLength(.20)));

			value1Picker.setMaxValue((int) Math.round(unitConverter.toSmallLength(.60)));
			if (bodySize > 0) {
				value1Picker.setValue((int) Math.round(unitConverter.toSmallLength(bodySize)));
			} else {
				value1Picker.setValue((int) Math.round(unitConverter.toSmallLength(0.4)));
			}
			break;
		case TYPE_TORSO_LENGTH:
			textEntryView = factory.inflate(R.layout.body_height_dialog, null);
			title = getString(R.string.torso_length_label);

			value1Picker = (NumberPicker) textEntryView.findViewById(R.id.value1);

			// Uses the same range and default as shoulder width.
			value1Picker.setMinValue((int) Math.round(unitConverter.toSmallLength(.40)));

			value1Picker.setMaxValue((int) Math.round(unitConverter.toSmallLength(2.0)));
			if (bodySize > 0) {
				value1Picker.setValue((int) Math.round(unitConverter.toSmallLength(bodySize)));
			} else {
				value1Picker.setValue((int) Math.round(unitConverter.toSmallLength(0.7)));
			}
			break;
		case TYPE_INSEAM_LENGTH:
			textEntryView = factory.inflate(R.layout.weight_dialog, null);
			title = getString(R.string.inseam_length_label);

			value1Picker = (NumberPicker) textEntryView.findViewById(R.id.value1);

			value1Picker.setMinValue(0);

			// The whole part of the inseam is limited to 0–100, with the tenths picker below
			// supplying one decimal.
			value1Picker.setMaxValue(100);

			// Inseam skips unitConverter and works in hundredths of a metre, matching the / 100 in
			// currentValueMetric. For example, 0.854 m becomes 85.4, which rounds to 854 tenths
			// and splits into 85 and 4.
			double inseam = bodySize * 100;
			value1 = 0;
			value2 = 0;
			if (inseam > 0) {
				long tenths = Math.round(inseam * 10);
				value1 = (int) (tenths / 10);
				value2 = (int) (tenths % 10);
			} else {
				// defaults
				value1 = 20;
				value2 = 0;
			}

			value1Picker.setValue(value1);

			value2Picker = (NumberPicker) textEntryView.findViewById(R.id.value2);

			value2Picker.setMinValue(0);
			value2Picker.setMaxValue(9);
			value2Picker.setValue(value2);

			valueSeparator = (TextView) textEntryView.findViewById(R.id.value_separator);
			DecimalFormat inseamFormat = new DecimalFormat();
			final char inseamSymbol = inseamFormat.getDecimalFormatSymbols().getDecimalSeparator();
			valueSeparator.setText(Character.toString(inseamSymbol));

			break;
		default:
			textEntryView = factory.inflate(R.layout.weight_dialog, null);
			value1Picker = null;
			value2Picker = null;
			break;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// Title stays null for TYPE_HEIGHT, which sets no string.
		builder.setTitle(title).setView(textEntryView);
		builder.setPositiveButton(android.R.string.yes, this);
		builder.setNegativeButton(android.R.string.no, this);
		builder.setNeutralButton(R.string.delete_label, this);

		return builder.show();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clearing the callback stops later button clicks from reaching a destroyed host, since
		// onClick checks for null.
		callback = null;
	}

	@Override
	public void onDestroyView() {
		// Keep a retained dialog from being dismissed when its view is destroyed
		if (getDialog() != null && getRetainInstance()) {
			getDialog().setDismissMessage(null);
		}
		super.onDestroyView();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Saves the current picker reading rather than bodySize, so edits that were not yet
		// confirmed are restored under the same key that onCreate reads.
		savedInstanceState.putDouble("si_value", currentValueMetric());
		savedInstanceState.putInt("si_type", unitType);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

}
