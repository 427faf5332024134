/*
 * Orders SportType values alphabetically, ignoring case, by the string each one's nameResId
 * resolves to in the given context's resources. The order therefore follows the labels of the
 * context's locale.
 */
package app.workout2;

import android.content.Context;

import java.util.Comparator;

public final class SportNameComparator implements Comparator {
    public final Context context;

    public SportNameComparator(Context context) {
        this.context = context;
    }

    @Override
    public final int compare(Object o1, Object o2) {
        SportType sportType = (SportType) o1;
        SportType otherSportType = (SportType) o2;
        return context.getResources().getString(sportType.nameResId).compareToIgnoreCase(context.getResources().getString(otherSportType.nameResId));
    }
}
