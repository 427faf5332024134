package app.workout;

import android.content.Context;
import android.view.View;
import android.widget.Button;

/**
 * The lap table's five header sort buttons. A press makes that button the sort column (sortState,
 * 0 to 4), marks it selected and tells the listener. The state is saved as text and read back by
 * restore.
 */
public class ButtonPanel implements View.OnClickListener {

    public interface Callback {
        void onSortChanged(int button);
    }

    public final Context context;
    public Callback listener;
    public Button[] buttons = new Button[0];
    public int sortState;
    /** the unit system level (0 metric, 1 imperial) the panel is shown for */
    public int level;

    public ButtonPanel(Context context) {
        this.context = context;
    }

    public void setButtons(Button... buttons) {
        this.buttons = buttons;
        for (Button button : buttons) {
            if (button != null) {
                button.setOnClickListener(this);
            }
        }
    }

    /** Takes the sort state and level and marks only the sorting button selected. */
    public void apply(int sortState, int level) {
        this.sortState = sortState;
        this.level = level;
        for (int i = 0; i < buttons.length; i++) {
            if (buttons[i] != null) {
                buttons[i].setSelected(i == sortState);
            }
        }
    }

    public void setLevel(int level) {
        apply(sortState, level);
    }

    /** Reads a state saved as text; an empty or unreadable one, or one out of range, means 0. */
    public void restore(String saved) {
        int state = 0;
        try {
            state = Integer.parseInt(saved.trim());
        } catch (NumberFormatException e) {
            state = 0;
        }
        if (state < 0 || state >= 5) {
            state = 0;
        }
        apply(state, level);
        if (listener != null) {
            listener.onSortChanged(state);
        }
    }

    @Override
    public void onClick(View v) {
        for (int i = 0; i < buttons.length; i++) {
            if (buttons[i] == v) {
                apply(i, level);
                if (listener != null) {
                    listener.onSortChanged(i);
                }
                return;
            }
        }
    }
}
