/*
 * Lists the report files kept in the app-private "ACRA-approved" directory, ordered oldest first
 * by last-modified time. listApprovedReports gets the directory from the held context, copies and
 * sorts the listing with the nested comparator, and returns an empty array when the directory
 * cannot be listed.
 */
package app.report;

import android.content.Context;

import androidx.annotation.NonNull;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

import kotlin.collections.ArraysKt;
import kotlin.comparisons.ComparisonsKt;

public final class ApprovedReports {

    public final Context context;

    public ApprovedReports(@NonNull Context context) {
        this.context = context;
    }

    @NonNull
    public File[] listApprovedReports() {
        File approvedDirectory = context.getDir("ACRA-approved", Context.MODE_PRIVATE);
        File[] listFiles = approvedDirectory.listFiles();
        if (listFiles != null) {
            Comparator comparator = new app.report.ApprovedReports.ModifiedTimeComparator();
            if (listFiles.length != 0) {
                listFiles = Arrays.copyOf(listFiles, listFiles.length);
                if (listFiles.length > 1) {
                    Arrays.sort(listFiles, comparator);
                }
            }
            return (File[]) ArraysKt.asList(listFiles).toArray(new File[0]);
        }
        return new File[0];
    }

    public static final class ModifiedTimeComparator<T> implements Comparator {
        @Override
        public int compare(Object o1, Object o2) {
            // Compares the two timestamps as long values, so files with equal times compare as 0
            // and keep their listing order, because Arrays.sort on objects is stable.
            return ComparisonsKt.compareValues(((File) o1).lastModified(), ((File) o2).lastModified());
        }
    }
}
