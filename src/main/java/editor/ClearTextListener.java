package editor;

import android.view.View;
import android.widget.AutoCompleteTextView;

/** The clear button of the title dialog: empties the title input. */
public final class ClearTextListener implements View.OnClickListener {
    public final AutoCompleteTextView input;

    public ClearTextListener(AutoCompleteTextView input) {
        this.input = input;
    }

    @Override
    public final void onClick(View v) {
        input.setText("");
    }
}
