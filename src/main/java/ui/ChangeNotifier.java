package ui;

import androidx.fragment.app.FragmentActivity;

/** Ends an editor screen once its fragment has written or dropped the edited record. */
public final class ChangeNotifier {

    /** The record is already in the database; closing returns to the list, which reloads it. */
    public static void notifyChange(FragmentActivity activity) {
        activity.finish();
    }
}
