/*
 * Click listener that empties the EditText given to its constructor each time the view it is
 * attached to is clicked.
 */
package com.mivatec.fragments.goals.installed;

import android.view.View;
import android.widget.EditText;

public final class ClearTextListener implements View.OnClickListener{
    public final EditText text;

    public ClearTextListener(EditText text) {
        this.text = text;
    }

    @Override
    public void onClick(View view) {
        text.setText("");
    }
}
