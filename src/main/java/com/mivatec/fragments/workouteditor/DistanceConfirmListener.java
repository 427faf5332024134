/*
 * Handles the OK button of the distance dialog. It reads the text from the fragment's
 * distanceInput, converts it to meters through the fragment's formatter, and writes distance,
 * hasDistance and both distance labels back onto the fragment. Empty or valid input closes the
 * dialog, and so does a parse failure. Text that fails the number pattern keeps the dialog open
 * with the error shown. The fragment is reached through the DialogShowListener that created this
 * listener.
 */
package com.mivatec.fragments.workouteditor;

import android.content.DialogInterface;
import android.view.View;

import com.mivatec.R;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

import app.locale.LanguageLocale;

public final class DistanceConfirmListener implements View.OnClickListener {

    public final DialogShowListener showListener;
    public final DialogInterface dialog;

    public DistanceConfirmListener(DialogShowListener listener, DialogInterface dialog) {
        this.showListener = listener;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {

        // The text watcher in showValueDialog disables OK for text that fails the pattern, and
        // clicks on a disabled button are ignored here.
        if(! v.isEnabled()){
            return;
        }

        // With no input view or no text, nothing is changed and the dialog stays open.
        if(showListener.fragment.distanceInput == null || showListener.fragment.distanceInput.getText() == null){
            return;
        }

        String text = showListener.fragment.distanceInput.getText().toString();

        // An empty field clears the distance: zero goes through the formatter, and a result that
        // is not above zero shows no_value with hasDistance false.
        if(text.isEmpty()){
            showListener.fragment.distance = showListener.fragment.formatter.displayDistanceToMeters(0.0);

            if (showListener.fragment.distance > 0) {
                showListener.fragment.distanceText.setText(showListener.fragment.formatter.formatDistancePrecise(showListener.fragment.distance, true));
                showListener.fragment.distanceText2.setText(showListener.fragment.formatter.formatDistancePrecise(showListener.fragment.distance, true));
                showListener.fragment.hasDistance = true;
            } else {
                showListener.fragment.distanceText.setText(R.string.no_value);
                showListener.fragment.distanceText2.setText(R.string.no_value);
                showListener.fragment.hasDistance = false;
            }

            dialog.dismiss();

        } else {
            // The pattern accepts digits with at most one '.' or ',' after the first digit, e.g.
            // '10', '10.5' and '10,' pass but ',5' and '1.000,5' fail.
            if(text.matches("^\\d+([.,])?\\d*$")){
                showListener.fragment.distanceError.setVisibility(View.INVISIBLE);
                try {
                    if (!showListener.fragment.distanceInput.getText().toString().isEmpty()) {
                        NumberFormat nf = null;

                        // Parsing uses English unless showValueDialog found the Latin IME; then
                        // the app locale applies, matching how the field was prefilled.
                        if (showListener.fragment.latinIme)
                            nf = NumberFormat.getInstance(LanguageLocale.getLocale());
                        else
                            nf = NumberFormat.getInstance(Locale.ENGLISH);

                        // The input holds at most one separator, always meant as the decimal point.
                        String decimalSep = (nf instanceof DecimalFormat)
                                ? String.valueOf(((DecimalFormat) nf).getDecimalFormatSymbols().getDecimalSeparator())
                                : ".";
                        // Whichever separator was typed is swapped for the format's own, e.g.
                        // '3,5' parsed in English becomes '3.5' and yields 3.5.
                        Number n = nf.parse(text.replaceAll("[.,]", decimalSep));

                        if (n != null) {
                            double distanceNumber = n.doubleValue();
                            // entered number is in miles or km, so convert it to meters

                            showListener.fragment.distance = showListener.fragment.formatter.displayDistanceToMeters(distanceNumber);
                            // A converted distance of zero or less counts as no distance.
                            if (showListener.fragment.distance > 0) {
                                showListener.fragment.distanceText.setText(showListener.fragment.formatter.formatDistancePrecise(showListener.fragment.distance, true));
                                showListener.fragment.distanceText2.setText(showListener.fragment.formatter.formatDistancePrecise(showListener.fragment.distance, true));
                                showListener.fragment.hasDistance = true;
                            } else {
                                showListener.fragment.distanceText.setText(R.string.no_value);
                                showListener.fragment.distanceText2.setText(R.string.no_value);
                                showListener.fragment.hasDistance = false;
                            }
                        }
                    }
                    // The dialog also closes when parsing throws; the previous distance then stays
                    // as it was.
                    dialog.dismiss();
                } catch (Exception e) {
                    dialog.dismiss();
                }
            } else {
                // Text that fails the pattern only shows the error, and the dialog stays open for
                // correction.
                showListener.fragment.distanceError.setVisibility(View.VISIBLE);
            }
        }
    }
}
