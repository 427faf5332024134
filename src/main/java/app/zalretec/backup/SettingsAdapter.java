/*
 * Backs a RecyclerView list of measurement rows, one for each checked option; each row shows a
 * title with the latest value and its date, a chart view and, for modes 0 to 3, a collapsible
 * table of reference ranges with the matching band highlighted. The constructor builds the option
 * checkboxes (six or seven, chosen by gender) and seven MeasureChartHelper rows at matching
 * indexes. restorePreferences sets the checked flags from a semicolon-separated string, and
 * rebuildVisibleItems copies the checked rows into visibleItems, which getItemCount and
 * onBindViewHolder read; until one of them runs, the list is empty. ItemViewHolder toggles a row's
 * details panel and stores the helper's flagged state, and onBindViewHolder reads that flag to
 * restore the panel and arrow.
 */
package app.zalretec.backup;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.workout.model.UserProfile;

import app.workout2.UnitFormatter;

import app.dialog.SelectableItem;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

public final class SettingsAdapter extends RecyclerView.Adapter<SettingsAdapter.ItemViewHolder> {
    /**
     * Checkbox state for each metric, paired by index with rows: options[i] decides whether
     * rows[i] is shown. Its length is 6 or 7, so rebuildVisibleItems never reads past the seven
     * rows.
     */
    public final SelectableItem[] options;
    /**
     * The rows currently shown, as MeasureChartHelper objects in the same order as options; it is
     * the adapter's only data source and is refilled in place, never replaced.
     */
    public final ArrayList visibleItems;
    /**
     * Seven helpers whose index matches options; the modes run 0, 1, 2, 3, 5, 4, 6, so index 4
     * holds mode 5 (bound with the hip label) and index 5 holds mode 4 (waist label), matching the
     * option order hip then waist.
     */
    public final MeasureChartHelper[] rows;

    /**
     * Holds one list row: a title, a content container for the chart, a details container for the
     * ranges table and an arrow that expands or collapses the details.
     */
    public static final class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public final ImageView arrow;
        public final RelativeLayout details;
        public final TextView title;
        public final RelativeLayout content;
        /**
         * The helper last bound with a details view; onClick ignores taps while it is null. It is
         * only set when a details table exists, and otherwise the arrow is hidden, so a stale
         * value from an earlier bind cannot be reached by a tap.
         */
        public MeasureChartHelper row;

        /**
         * Looks up the child views once; only the arrow gets a click listener, so taps elsewhere
         * in the row do not toggle the panel.
         */
        public ItemViewHolder(View view) {
            super(view);
            TextView title = (TextView) view.findViewById(R.id.title);
            this.title = title;
            ImageView arrow = (ImageView) view.findViewById(R.id.arrow);
            this.arrow = arrow;
            arrow.setOnClickListener(this);
            this.content = (RelativeLayout) view.findViewById(R.id.content);
            this.details = (RelativeLayout) view.findViewById(R.id.details);
            LinearLayout chartHeader = (LinearLayout) view.findViewById(R.id.chart_header);
        }

        @Override
        public final void onClick(View view) {
            // Toggles the details panel, animates the arrow, records the new state in row.flagged
            // and, for modes 0 to 3, saves that state under a mode-specific preference key.
            MeasureChartHelper row = this.row;
            if (row == null) {
                return;
            }
            RelativeLayout relativeLayout = this.details;
            // A gone panel is expanded here and anything else is collapsed. The arrow rotations (0
            // to 180 on expand, 180 to 0 on collapse) must agree with the fixed rotations set in
            // onBindViewHolder, or the arrow points the wrong way after a rebind.
            if (relativeLayout.getVisibility() == View.GONE) {
                ImageView imageView = this.arrow;
                ObjectAnimator objectAnimatorOfFloat = ObjectAnimator.ofFloat(imageView, "rotation", 0.0f, 180.0f);
                objectAnimatorOfFloat.setDuration(300);
                objectAnimatorOfFloat.start();
                // A GONE view has no size yet, so it is measured at the parent's exact width with
                // unbounded height to learn its natural height before it is shown.
                relativeLayout.measure(View.MeasureSpec.makeMeasureSpec(((View) relativeLayout.getParent()).getWidth(), View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                int measuredHeight = relativeLayout.getMeasuredHeight();
                // Height is forced to 0 before the view becomes visible, so it does not appear at
                // full size for a frame before ExpandAnimation starts from there toward
                // measuredHeight.
                relativeLayout.getLayoutParams().height = 0;
                relativeLayout.setVisibility(View.VISIBLE);
                app.zalretec.backup.ExpandAnimation expandAnimation = new app.zalretec.backup.ExpandAnimation(relativeLayout, measuredHeight);
                // Duration is the height in dp times 2 ms; for example, 600 px at density 3.0
                // gives 200 dp and 400 ms, and at density 2.75 gives 218 dp after the int cast and
                // 436 ms.
                expandAnimation.setDuration((int) (measuredHeight / relativeLayout.getContext().getResources().getDisplayMetrics().density) * 2);
                relativeLayout.startAnimation(expandAnimation);
                // flagged false means expanded; onBindViewHolder shows the panel and turns the
                // arrow to 180 for this state.
                row.flagged = false;
            } else {
                ImageView imageView2 = this.arrow;
                ObjectAnimator objectAnimatorOfFloat2 = ObjectAnimator.ofFloat(imageView2, "rotation", 180.0f, 0.0f);
                objectAnimatorOfFloat2.setDuration(300);
                objectAnimatorOfFloat2.start();
                // The panel is visible here, so its last measured height is the size
                // CollapseAnimation is given to shrink from.
                int measuredHeight2 = relativeLayout.getMeasuredHeight();
                app.zalretec.backup.CollapseAnimation collapseAnimation = new app.zalretec.backup.CollapseAnimation(relativeLayout, measuredHeight2);
                collapseAnimation.setDuration((int) (measuredHeight2 / relativeLayout.getContext().getResources().getDisplayMetrics().density) * 2);
                relativeLayout.startAnimation(collapseAnimation);
                // flagged true means collapsed, which makes a rebind hide the panel with the arrow
                // at 0.
                row.flagged = true;
            }
            // Picks the preference key by mode: modes 0 to 3 each have a string resource,
            // formatted with an empty argument. Modes 4 to 6 get no key, so their state is kept
            // only on the helper object and is not saved.
            int i = row.mode;
            String string = null;
            if (i == 0) {
                string = row.getResources().getString(R.string.collapse_hr, "");
            } else if (i == 1) {
                string = row.getResources().getString(R.string.collapse_body_fat, "");
            } else if (i == 2) {
                string = row.getResources().getString(R.string.collapse_bmi, "");
            } else if (i == 3) {
                string = row.getResources().getString(R.string.collapse_waist_hip_ratio, "");
            }
            // No key means nothing is saved; a resource that formats to an empty string is skipped
            // in the same way.
            if (string == null || string.isEmpty()) {
                return;
            }
            // apply() writes asynchronously, so the value is in memory at once and reaches disk
            // later.
            SharedPreferences.Editor editorEdit = row.prefs.edit();
            editorEdit.putBoolean(string, row.flagged);
            editorEdit.apply();
        }
    }

    /**
     * Builds options and rows from the fragment's activity, which must be non-null here because
     * its resources are read at once. visibleItems starts empty and is filled only by
     * restorePreferences or rebuildVisibleItems.
     */
    public SettingsAdapter(Fragment fragment) {
        Context context = fragment.getActivity();
        // The profile is read once, only for gender; later binds use each helper's own bodyCalc.
        UserProfile bodyCalc = new UserProfile(context);
        this.visibleItems = new ArrayList();
        int gender = bodyCalc.getGender();
        // Gender 0 gets six options with no final whr entry, so rows[6] can never become visible.
        // Every other gender value, including 1, gets the same seven items. The first three
        // entries are built with true and the rest with false.
        if (gender == 0) {
            this.options = new SelectableItem[]{new SelectableItem(true, context.getResources().getString(R.string.settings_option_weight), 0, 0), new SelectableItem(true, context.getResources().getString(R.string.settings_option_bf), 0, 0), new SelectableItem(true, context.getResources().getString(R.string.settings_option_bmi), 0, 0), new SelectableItem(false, context.getResources().getString(R.string.settings_option_hr), 0, 0), new SelectableItem(false, context.getResources().getString(R.string.settings_option_hip), 0, 0), new SelectableItem(false, context.getResources().getString(R.string.settings_option_waist), 0, 0)};
        } else if (gender != 1) {
            this.options = new SelectableItem[]{new SelectableItem(true, context.getResources().getString(R.string.settings_option_weight), 0, 0), new SelectableItem(true, context.getResources().getString(R.string.settings_option_bf), 0, 0), new SelectableItem(true, context.getResources().getString(R.string.settings_option_bmi), 0, 0), new SelectableItem(false, context.getResources().getString(R.string.settings_option_hr), 0, 0), new SelectableItem(false, context.getResources().getString(R.string.settings_option_hip), 0, 0), new SelectableItem(false, context.getResources().getString(R.string.settings_option_waist), 0, 0), new SelectableItem(false, context.getResources().getString(R.string.settings_option_whr), 0, 0)};
        } else {
            this.options = new SelectableItem[]{new SelectableItem(true, context.getResources().getString(R.string.settings_option_weight), 0, 0), new SelectableItem(true, context.getResources().getString(R.string.settings_option_bf), 0, 0), new SelectableItem(true, context.getResources().getString(R.string.settings_option_bmi), 0, 0), new SelectableItem(false, context.getResources().getString(R.string.settings_option_hr), 0, 0), new SelectableItem(false, context.getResources().getString(R.string.settings_option_hip), 0, 0), new SelectableItem(false, context.getResources().getString(R.string.settings_option_waist), 0, 0), new SelectableItem(false, context.getResources().getString(R.string.settings_option_whr), 0, 0)};
        }
        // Each helper is built with its mode; the order must keep the index pairing with options,
        // which is why modes 5 and 4 appear swapped.
        this.rows = new MeasureChartHelper[]{new MeasureChartHelper(fragment, 0), new MeasureChartHelper(fragment, 1), new MeasureChartHelper(fragment, 2), new MeasureChartHelper(fragment, 3), new MeasureChartHelper(fragment, 5), new MeasureChartHelper(fragment, 4), new MeasureChartHelper(fragment, 6)};
    }

    /**
     * Returns the number of checked rows after the last rebuild, or 0 if the list is null.
     */
    @Override
    public final int getItemCount() {
        ArrayList arrayList = this.visibleItems;
        if (arrayList != null) {
            return arrayList.size();
        }
        return 0;
    }

    /**
     * Fills a recycled holder for the row at position i: it sets the title text, moves the
     * helper's shared chart view into this holder and, for modes 0 to 3, inflates a new ranges
     * table into details. It then restores the expanded or collapsed state from item.flagged.
     */
    @Override
    public final void onBindViewHolder(ItemViewHolder itemViewHolder, int i) {
        ItemViewHolder holder = itemViewHolder;
        // Position i indexes visibleItems, so it must be below the size from the last rebuild.
        MeasureChartHelper item = (MeasureChartHelper) this.visibleItems.get(i);
        int mode = item.mode;
        Context context = item.activity;
        View view = null;
        UnitFormatter formatter = item.unitConverter;
        String string = null;
        // mode is the row's mode, 0 to 6. Each branch asks getLastValidPoint for series mode +
        // 1, reading [0] as the timestamp and [1] as the value. A value of -1 shows the label
        // alone. When item.data is null the string stays null and the title text is cleared.
        if (mode == 0) {
            HeartRateGraphSeries seriesStored = item.data;
            if (seriesStored != null) {
                double[] lastValidPoint = seriesStored.getLastValidPoint(1);
                // The value is narrowed to float so that it can be compared exactly with the -1
                // marker and formatted with one decimal.
                float bpm = (float) lastValidPoint[1];
                long timestamp = (long) lastValidPoint[0];
                String title = context.getResources().getString(R.string.settings_option_weight) + ": ";
                if (bpm == -1) {
                    string = title;
                } else {
                    // For example, a value of 72.46 with a unit of kg gives "<label>: 72.5 kg
                    // (<date>)". String.format uses the default locale, so the decimal separator
                    // can be a comma.
                    string = title + String.format("%.1f", bpm) + " " + formatter.getWeightUnit() + " (" + UnitFormatter.formatDate(3, timestamp) + ")";
                }
            }
        } else if (mode == 1) {
            HeartRateGraphSeries seriesStored2 = item.data;
            if (seriesStored2 != null) {
                double[] lastValidPoint2 = seriesStored2.getLastValidPoint(2);
                float percent = (float) lastValidPoint2[1];
                long timestamp2 = (long) lastValidPoint2[0];
                String title2 = context.getResources().getString(R.string.settings_option_bf) + ": ";
                if (percent == -1) {
                    string = title2;
                } else {
                    // Body fat is stored as a fraction and shown as a percentage: 0.2153 becomes
                    // "21.53 % (<date>)".
                    string = title2 + String.format("%.2f", percent * 100.0f) + " % (" + UnitFormatter.formatDate(3, timestamp2) + ")";
                }
            }
        } else if (mode == 2) {
            HeartRateGraphSeries seriesStored3 = item.data;
            if (seriesStored3 != null) {
                double[] lastValidPoint3 = seriesStored3.getLastValidPoint(3);
                float bmi = (float) lastValidPoint3[1];
                long timestamp3 = (long) lastValidPoint3[0];
                String title3 = context.getResources().getString(R.string.settings_option_bmi) + ": ";
                if (bmi == -1) {
                    string = title3;
                } else {
                    // BMI is shown with one decimal and no unit, for example 23.44 as "23.4".
                    string = title3 + String.format("%.1f", bmi) + " (" + UnitFormatter.formatDate(3, timestamp3) + ")";
                }
            }
        } else if (mode == 3) {
            HeartRateGraphSeries seriesStored4 = item.data;
            if (seriesStored4 != null) {
                double[] lastValidPoint4 = seriesStored4.getLastValidPoint(4);
                float ratio = (float) lastValidPoint4[1];
                long timestamp4 = (long) lastValidPoint4[0];
                String title4 = context.getResources().getString(R.string.settings_option_hr) + ": ";
                if (ratio == -1) {
                    string = title4;
                } else {
                    // Like body fat, this value is scaled by 100: a stored 0.87 shows as "87.00
                    // %".
                    string = title4 + String.format("%.2f", ratio * 100.0f) + " % (" + UnitFormatter.formatDate(3, timestamp4) + ")";
                }
            }
        } else if (mode == 4) {
            HeartRateGraphSeries seriesStored5 = item.data;
            if (seriesStored5 != null) {
                double[] lastValidPoint5 = seriesStored5.getLastValidPoint(5);
                float latestWaist = (float) lastValidPoint5[1];
                long timestamp5 = (long) lastValidPoint5[0];
                String title5 = context.getResources().getString(R.string.settings_option_waist) + ": ";
                if (latestWaist == -1) {
                    string = title5;
                } else {
                    // Waist is rounded to a whole number with the short length unit, for example
                    // 81.6 as "82".
                    string = title5 + String.format("%.0f", latestWaist) + " " + formatter.getSmallLengthUnit() + " (" + UnitFormatter.formatDate(3, timestamp5) + ")";
                }
            }
        } else if (mode == 5) {
            HeartRateGraphSeries seriesStored6 = item.data;
            if (seriesStored6 != null) {
                double[] lastValidPoint6 = seriesStored6.getLastValidPoint(6);
                float latestWaist2 = (float) lastValidPoint6[1];
                long timestamp6 = (long) lastValidPoint6[0];
                String title6 = context.getResources().getString(R.string.settings_option_hip) + ": ";
                if (latestWaist2 == -1) {
                    string = title6;
                } else {
                    // Same format as the waist row but from series 6, under the hip label.
                    string = title6 + String.format("%.0f", latestWaist2) + " " + formatter.getSmallLengthUnit() + " (" + UnitFormatter.formatDate(3, timestamp6) + ")";
                }
            }
        } else if (mode == 6) {
            HeartRateGraphSeries seriesStored7 = item.data;
            if (seriesStored7 != null) {
                double[] lastValidPoint7 = seriesStored7.getLastValidPoint(7);
                float bfp = (float) lastValidPoint7[1];
                long timestamp7 = (long) lastValidPoint7[0];
                String title7 = context.getResources().getString(R.string.settings_option_whr) + ": ";
                if (bfp == -1) {
                    string = title7;
                } else {
                    // Series 7 uses the same whole-number and short-length-unit format as the
                    // waist and hip rows.
                    string = title7 + String.format("%.0f", bfp) + " " + formatter.getSmallLengthUnit() + " (" + UnitFormatter.formatDate(3, timestamp7) + ")";
                }
            }
        }
        // When item.data is null, string is still null here, so setText clears any title left from
        // a previous bind of this holder.
        holder.title.setText(string);
        // Any chart left in this holder from another item is removed before this item's chart is
        // added.
        holder.content.removeAllViews();
        // The same plot view moves between holders as rows are recycled, and a view with a parent
        // cannot be added elsewhere, so it is first detached from wherever it sits now.
        if (item.plot.getParent() != null) {
            ((ViewGroup) item.plot.getParent()).removeView(item.plot);
        }
        holder.content.addView(item.plot);
        Context context2 = item.activity;
        // "layout_inflater" is the value of Context.LAYOUT_INFLATER_SERVICE; the inflater comes
        // from the helper's activity.
        LayoutInflater layoutInflater = (LayoutInflater) context2.getSystemService("layout_inflater");
        UserProfile bodyCalc = item.bodyCalc;
        formatter = item.unitConverter;
        int rowMode = item.mode;
        // Only modes 0 to 3 inflate a ranges table. For modes 4 to 6, view stays null and the
        // arrow is hidden further down.
        if (rowMode == 0) {
            // Inflated with no parent, so it is attached only when added to details below. A new
            // table is built on every bind, so colour and visibility changes never carry over from
            // another item.
            view = layoutInflater.inflate(R.layout.dialog_weight_measurements, (ViewGroup) null);
            item.bottomLabel = (TextView) view.findViewById(R.id.bottom_content);
            item.topLabel = (TextView) view.findViewById(R.id.top_content);
            item.middleLabel = (TextView) view.findViewById(R.id.middle_content);
            // The helper keeps references to the three profile labels (height, age, gender), so
            // later code on the helper can reach this table's labels.
            item.bottomLabel.setText(item.getResources().getString(R.string.factor_height) + ": " + formatter.formatSmallLength(bodyCalc.getSizeMeters(), true));
            item.topLabel.setText(item.getResources().getString(R.string.factor_age) + ": " + bodyCalc.getAge());
            item.middleLabel.setText(item.getResources().getString(R.string.factor_gender) + ": " + formatter.formatGender(bodyCalc.getGender()));
            HeartRateGraphSeries seriesStored8 = item.data;
            if (seriesStored8 != null) {
                double[] lastValidPoint8 = seriesStored8.getLastValidPoint(1);
                // The series holds the weight in the display unit; it is converted to kilograms
                // with weightToKg before it is compared with the getScaledTable thresholds (kg, as
                // formatWeight shows them). The converted value is also written back into the array
                // returned by getLastValidPoint.
                double weight = lastValidPoint8[1] = formatter.weightToKg(lastValidPoint8[1]);
                TextView tvWeightLevel1 = (TextView) view.findViewById(R.id.tvWeightLevel1);
                TextView tvWeightLevel1Range = (TextView) view.findViewById(R.id.tvWeightLevel1Range);
                TextView tvWeightLevel2 = (TextView) view.findViewById(R.id.tvWeightLevel2);
                TextView tvWeightLevel2Range = (TextView) view.findViewById(R.id.tvWeightLevel2Range);
                TextView tvWeightLevel3 = (TextView) view.findViewById(R.id.tvWeightLevel3);
                TextView tvWeightLevel3Range = (TextView) view.findViewById(R.id.tvWeightLevel3Range);
                TextView tvWeightLevel4 = (TextView) view.findViewById(R.id.tvWeightLevel4);
                TextView tvWeightLevel4Range = (TextView) view.findViewById(R.id.tvWeightLevel4Range);
                TextView tvWeightLevel5 = (TextView) view.findViewById(R.id.tvWeightLevel5);
                TextView tvWeightLevel5Range = (TextView) view.findViewById(R.id.tvWeightLevel5Range);
                // The threshold table decides how many bands are labelled: four thresholds give
                // five bands and three give four. With any other length, the range texts keep
                // their layout defaults.
                double[] scaledValues = bodyCalc.getScaledTable();
                if (scaledValues != null) {
                    // Every band is reset to the normal colour first, so at most one band ends up
                    // in the highlight colour.
                    tvWeightLevel1.setTextColor(ContextCompat.getColor(context2, R.color.norm_range_text_color));
                    tvWeightLevel1Range.setTextColor(ContextCompat.getColor(context2, R.color.norm_range_text_color));
                    tvWeightLevel2.setTextColor(ContextCompat.getColor(context2, R.color.norm_range_text_color));
                    tvWeightLevel2Range.setTextColor(ContextCompat.getColor(context2, R.color.norm_range_text_color));
                    tvWeightLevel3.setTextColor(ContextCompat.getColor(context2, R.color.norm_range_text_color));
                    tvWeightLevel3Range.setTextColor(ContextCompat.getColor(context2, R.color.norm_range_text_color));
                    tvWeightLevel4.setTextColor(ContextCompat.getColor(context2, R.color.norm_range_text_color));
                    tvWeightLevel4Range.setTextColor(ContextCompat.getColor(context2, R.color.norm_range_text_color));
                    tvWeightLevel5.setTextColor(ContextCompat.getColor(context2, R.color.norm_range_text_color));
                    tvWeightLevel5Range.setTextColor(ContextCompat.getColor(context2, R.color.norm_range_text_color));
                    // Each band runs from one threshold to the next; the first band is "< t0" and
                    // the last is "> t3". Values are shown with formatWeight and the weight unit.
                    if (scaledValues.length == 4) {
                        tvWeightLevel1Range.setText("< " + formatter.formatWeight((float) scaledValues[0], false) + " " + formatter.getWeightUnit());
                        tvWeightLevel2Range.setText(formatter.formatWeight((float) scaledValues[0], false) + " - " + formatter.formatWeight((float) scaledValues[1], false) + " " + formatter.getWeightUnit());
                        tvWeightLevel3Range.setText(formatter.formatWeight((float) scaledValues[1], false) + " - " + formatter.formatWeight((float) scaledValues[2], false) + " " + formatter.getWeightUnit());
                        tvWeightLevel4Range.setText(formatter.formatWeight((float) scaledValues[2], false) + " - " + formatter.formatWeight((float) scaledValues[3], false) + " " + formatter.getWeightUnit());
                        tvWeightLevel5Range.setText("> " + formatter.formatWeight((float) scaledValues[3], false) + " " + formatter.getWeightUnit());
                    } else if (scaledValues.length == 3) {
                        // With three thresholds the fourth band is the open-ended "> t2", and the
                        // fifth band's views are hidden.
                        tvWeightLevel1Range.setText("< " + formatter.formatWeight((float) scaledValues[0], false) + " " + formatter.getWeightUnit());
                        tvWeightLevel2Range.setText(formatter.formatWeight((float) scaledValues[0], false) + " - " + formatter.formatWeight((float) scaledValues[1], false) + " " + formatter.getWeightUnit());
                        tvWeightLevel3Range.setText(formatter.formatWeight((float) scaledValues[1], false) + " - " + formatter.formatWeight((float) scaledValues[2], false) + " " + formatter.getWeightUnit());
                        tvWeightLevel4Range.setText("> " + formatter.formatWeight((float) scaledValues[2], false) + " " + formatter.getWeightUnit());
                        tvWeightLevel5.setVisibility(View.GONE);
                        tvWeightLevel5Range.setVisibility(View.GONE);
                    }
                    // Index of the first threshold above the value; past the last one selects the top row
                    int level;
                    levelSearch:
                    {
                        double[] thresholds;
                        // A weight of zero or less (the -1 marker included) skips the search, and
                        // level 5 highlights nothing. The table is fetched again here rather than
                        // reusing scaledValues.
                        if (weight > 0.0d && (thresholds = bodyCalc.getScaledTable()) != null) {
                            int length = thresholds.length;
                            level = 0;
                            // fallback is the level used when the weight is at or above every
                            // threshold: it becomes 3 for three thresholds and 4 for four, which
                            // selects the open-ended top band. For other lengths it stays 5, so no
                            // band is highlighted.
                            int fallback = 5;
                            for (; level < length; level++) {
                                if (weight < thresholds[level]) {
                                    break levelSearch;
                                }
                                if (length == 3) {
                                    fallback = 3;
                                } else if (length == 4) {
                                    fallback = 4;
                                }
                            }
                            // For example, thresholds {50, 60, 70, 80} and weight 65: 65 is not
                            // below 50 or 60 but is below 70, so the search stops at level 2 and
                            // the "60 - 70" band is highlighted. Weight 85 passes all four, so
                            // level becomes fallback 4, the "> 80" band.
                            level = fallback;
                        } else {
                            level = 5;
                        }
                    }
                    // Level 5 matches no branch, so a missing or non-positive weight leaves every
                    // band in the normal colour.
                    if (level == 0) {
                        tvWeightLevel1.setTextColor(ContextCompat.getColor(context2, R.color.norm_range_highlight_color));
                        tvWeightLevel1Range.setTextColor(ContextCompat.getColor(context2, R.color.norm_range_highlight_color));
                    } else if (level == 1) {
                        tvWeightLevel2.setTextColor(ContextCompat.getColor(context2, R.color.norm_range_highlight_color));
                        tvWeightLevel2Range.setTextColor(ContextCompat.getColor(context2, R.color.norm_range_highlight_color));
                    } else if (level == 2) {
                        tvWeightLevel3.setTextColor(ContextCompat.getColor(context2, R.color.norm_range_highlight_color));
                        tvWeightLevel3Range.setTextColor(ContextCompat.getColor(context2, R.color.norm_range_highlight_color));
                    } else if (level == 3) {
                        tvWeightLevel4.setTextColor(ContextCompat.getColor(context2, R.color.norm_range_highlight_color));
                        tvWeightLevel4Range.setTextColor(ContextCompat.getColor(context2, R.color.norm_range_highlight_color));
                    } else if (level == 4) {
                        tvWeightLevel5.setTextColor(ContextCompat.getColor(context2, R.color.norm_range_highlight_color));
                        tvWeightLevel5Range.setTextColor(ContextCompat.getColor(context2, R.color.norm_range_highlight_color));
                    }
                }
            }
        } else if (rowMode == 1) {
            // Body-fat table: four bands from getRangeValues, which needs at least three entries
            // because indexes 0 to 2 are read without a length check.
            view = layoutInflater.inflate(R.layout.dialog_bf_measurements, (ViewGroup) null);
            item.bottomLabel = (TextView) view.findViewById(R.id.bottom_content);
            item.topLabel = (TextView) view.findViewById(R.id.top_content);
            item.middleLabel = (TextView) view.findViewById(R.id.middle_content);
            item.bottomLabel.setText(item.getResources().getString(R.string.factor_height) + ": " + formatter.formatSmallLength(bodyCalc.getSizeMeters(), true));
            item.topLabel.setText(item.getResources().getString(R.string.factor_age) + ": " + bodyCalc.getAge());
            item.middleLabel.setText(item.getResources().getString(R.string.factor_gender) + ": " + formatter.formatGender(bodyCalc.getGender()));
            HeartRateGraphSeries seriesStored9 = item.data;
            if (seriesStored9 != null) {
                // The value is a fraction such as 0.18, compared directly with the fractional
                // thresholds.
                double fatPct = seriesStored9.getLastValidPoint(2)[1];
                TextView tvBfLevel1 = (TextView) view.findViewById(R.id.tvBfLevel1);
                TextView tvBfLevel1Range = (TextView) view.findViewById(R.id.tvBfLevel1Range);
                TextView tvBfLevel2 = (TextView) view.findViewById(R.id.tvBfLevel2);
                TextView tvBfLevel2Range = (TextView) view.findViewById(R.id.tvBfLevel2Range);
                TextView tvBfLevel3 = (TextView) view.findViewById(R.id.tvBfLevel3);
                TextView tvBfLevel3Range = (TextView) view.findViewById(R.id.tvBfLevel3Range);
                TextView tvBfLevel4 = (TextView) view.findViewById(R.id.tvBfLevel4);
                TextView tvBfLevel4Range = (TextView) view.findViewById(R.id.tvBfLevel4Range);
                double[] table = bodyCalc.getRangeValues();
                if (table != null) {
                    tvBfLevel1.setTextColor(ContextCompat.getColor(context2, R.color.norm_range_text_color));
                    tvBfLevel1Range.setTextColor(ContextCompat.getColor(context2, R.color.norm_range_text_color));
                    tvBfLevel2.setTextColor(ContextCompat.getColor(context2, R.color.norm_range_text_color));
                    tvBfLevel2Range.setTextColor(ContextCompat.getColor(context2, R.color.norm_range_text_color));
                    tvBfLevel3.setTextColor(ContextCompat.getColor(context2, R.color.norm_range_text_color));
                    tvBfLevel3Range.setTextColor(ContextCompat.getColor(context2, R.color.norm_range_text_color));
                    tvBfLevel4.setTextColor(ContextCompat.getColor(context2, R.color.norm_range_text_color));
                    tvBfLevel4Range.setTextColor(ContextCompat.getColor(context2, R.color.norm_range_text_color));
                    // Labels are the thresholds times 100, truncated by the int cast: 0.215 shows
                    // as "21", never rounded up to 22.
                    tvBfLevel1Range.setText("< " + ((int) (table[0] * 100.0d)) + " %");
                    tvBfLevel2Range.setText(((int) (table[0] * 100.0d)) + " - " + ((int) (table[1] * 100.0d)) + " %");
                    tvBfLevel3Range.setText(((int) (table[1] * 100.0d)) + " - " + ((int) (table[2] * 100.0d)) + " %");
                    tvBfLevel4Range.setText("> " + ((int) (table[2] * 100.0d)) + " %");
                    // Index of the first threshold above the value; past the last one selects the top row
                    int level;
                    // Example: thresholds {0.1, 0.2, 0.3} and fatPct 0.18: 0.18 is not below 0.1
                    // but is below 0.2, so level is 1 and the "10 - 20 %" band is highlighted. At
                    // 0.35 the loop runs out with fallback 3, the "> 30 %" band.
                    if (fatPct > 0.0d) {
                        double[] thresholds = bodyCalc.getRangeValues();
                        int length = thresholds.length;
                        level = 0;
                        // fallback starts at 4, which highlights nothing, and becomes 3 once any
                        // threshold has been passed; so an empty table also highlights nothing.
                        int fallback = 4;
                        while (true) {
                            if (level >= length) {
                                level = fallback;
                                break;
                            }
                            if (fatPct < thresholds[level]) {
                                break;
                            }
                            level++;
                            fallback = 3;
                        }
                    } else {
                        // A value of zero or less, including the -1 marker, gets level 4, which
                        // leaves all bands unhighlighted.
                        level = 4;
                    }
                    if (level == 0) {
                        tvBfLevel1.setTextColor(ContextCompat.getColor(context2, R.color.norm_range_highlight_color));
                        tvBfLevel1Range.setTextColor(ContextCompat.getColor(context2, R.color.norm_range_highlight_color));
                    } else if (level == 1) {
                        tvBfLevel2.setTextColor(ContextCompat.getColor(context2, R.color.norm_range_highlight_color));
                        tvBfLevel2Range.setTextColor(ContextCompat.getColor(context2, R.color.norm_range_highlight_color));
                    } else if (level == 2) {
                        tvBfLevel3.setTextColor(ContextCompat.getColor(context2, R.color.norm_range_highlight_color));
                        tvBfLevel3Range.setTextColor(ContextCompat.getColor(context2, R.color.norm_range_highlight_color));
                    } else if (level == 3) {
                        tvBfLevel4.setTextColor(ContextCompat.getColor(context2, R.color.norm_range_highlight_color));
                        tvBfLevel4Range.setTextColor(ContextCompat.getColor(context2, R.color.norm_range_highlight_color));
                    }
                }
            }
        } else if (rowMode == 2) {
            // BMI table: five bands from getFactors, or four when it returns three thresholds,
            // built the same way as the weight table.
            view = layoutInflater.inflate(R.layout.dialog_bmi_measurements, (ViewGroup) null);
            item.bottomLabel = (TextView) view.findViewById(R.id.bottom_content);
            item.topLabel = (TextView) view.findViewById(R.id.top_content);
            item.middleLabel = (TextView) view.findViewById(R.id.middle_content);
            item.bottomLabel.setText(item.getResources().getString(R.string.factor_height) + ": " + formatter.formatSmallLength(bodyCalc.getSizeMeters(), true));
            item.topLabel.setText(item.getResources().getString(R.string.factor_age) + ": " + bodyCalc.getAge());
            item.middleLabel.setText(item.getResources().getString(R.string.factor_gender) + ": " + formatter.formatGender(bodyCalc.getGender()));
            HeartRateGraphSeries seriesStored10 = item.data;
            if (seriesStored10 != null) {
                // BMI is compared without any unit conversion, unlike weight.
                double bmi2 = seriesStored10.getLastValidPoint(3)[1];
                TextView tvUnderweight = (TextView) view.findViewById(R.id.tvUnderweight);
                TextView tvUnderweightRange = (TextView) view.findViewById(R.id.tvUnderweightRange);
                TextView tvNormalWeight = (TextView) view.findViewById(R.id.tvNormalWeight);
                TextView tvNormalWeightRange = (TextView) view.findViewById(R.id.tvNormalWeightRange);
                TextView tvOverweight = (TextView) view.findViewById(R.id.tvOverweight);
                TextView tvOverweightRange = (TextView) view.findViewById(R.id.tvOverweightRange);
                TextView tvObesity = (TextView) view.findViewById(R.id.tvObesity);
                TextView tvObesityRange = (TextView) view.findViewById(R.id.tvObesityRange);
                TextView tvExtremeObesity = (TextView) view.findViewById(R.id.tvExtremeObesity);
                TextView tvExtremeObesityRange = (TextView) view.findViewById(R.id.tvExtremeObesityRange);
                // A null table skips the colouring and labels completely, leaving the layout
                // defaults.
                double[] table3 = bodyCalc.getFactors();
                if (table3 != null) {
                    tvUnderweight.setTextColor(ContextCompat.getColor(context2, R.color.norm_range_text_color));
                    tvUnderweightRange.setTextColor(ContextCompat.getColor(context2, R.color.norm_range_text_color));
                    tvNormalWeight.setTextColor(ContextCompat.getColor(context2, R.color.norm_range_text_color));
                    tvNormalWeightRange.setTextColor(ContextCompat.getColor(context2, R.color.norm_range_text_color));
                    tvOverweight.setTextColor(ContextCompat.getColor(context2, R.color.norm_range_text_color));
                    tvOverweightRange.setTextColor(ContextCompat.getColor(context2, R.color.norm_range_text_color));
                    tvObesity.setTextColor(ContextCompat.getColor(context2, R.color.norm_range_text_color));
                    tvObesityRange.setTextColor(ContextCompat.getColor(context2, R.color.norm_range_text_color));
                    tvExtremeObesity.setTextColor(ContextCompat.getColor(context2, R.color.norm_range_text_color));
                    tvExtremeObesityRange.setTextColor(ContextCompat.getColor(context2, R.color.norm_range_text_color));
                    if (table3.length == 4) {
                        // Thresholds are truncated to whole numbers in the labels: 24.9 shows as
                        // "24", while the comparison below still uses 24.9.
                        tvUnderweightRange.setText("< " + ((int) table3[0]));
                        tvNormalWeightRange.setText(((int) table3[0]) + " - " + ((int) table3[1]));
                        tvOverweightRange.setText(((int) table3[1]) + " - " + ((int) table3[2]));
                        tvObesityRange.setText(((int) table3[2]) + " - " + ((int) table3[3]));
                        tvExtremeObesityRange.setText("> " + ((int) table3[3]));
                    } else if (table3.length == 3) {
                        tvUnderweightRange.setText("< " + ((int) table3[0]));
                        tvNormalWeightRange.setText(((int) table3[0]) + " - " + ((int) table3[1]));
                        tvOverweightRange.setText(((int) table3[1]) + " - " + ((int) table3[2]));
                        tvObesityRange.setText("> " + ((int) table3[2]));
                        tvExtremeObesity.setVisibility(View.GONE);
                        tvExtremeObesityRange.setVisibility(View.GONE);
                    }
                    // Index of the first threshold above the value; past the last one selects the top row
                    int level;
                    levelSearch:
                    {
                        double[] thresholds;
                        // Example with {18.5, 25, 30, 40}: BMI 27.3 is not below 18.5 or 25 but is
                        // below 30, so level 2 highlights the third band. BMI 42 passes all four
                        // and takes fallback 4, the fifth band. With three thresholds, values
                        // above all of them take fallback 3.
                        if (bmi2 > 0.0d && (thresholds = bodyCalc.getFactors()) != null) {
                            int length = thresholds.length;
                            level = 0;
                            int fallback = 5;
                            for (; level < length; level++) {
                                if (bmi2 < thresholds[level]) {
                                    break levelSearch;
                                }
                                if (length == 3) {
                                    fallback = 3;
                                } else if (length == 4) {
                                    fallback = 4;
                                }
                            }
                            level = fallback;
                        } else {
                            level = 5;
                        }
                    }
                    // As in the weight table, level 5 from a missing or non-positive BMI
                    // highlights nothing.
                    if (level == 0) {
                        tvUnderweight.setTextColor(ContextCompat.getColor(context2, R.color.norm_range_highlight_color));
                        tvUnderweightRange.setTextColor(ContextCompat.getColor(context2, R.color.norm_range_highlight_color));
                    } else if (level == 1) {
                        tvNormalWeight.setTextColor(ContextCompat.getColor(context2, R.color.norm_range_highlight_color));
                        tvNormalWeightRange.setTextColor(ContextCompat.getColor(context2, R.color.norm_range_highlight_color));
                    } else if (level == 2) {
                        // Rows three to five use the highlight colour just like the first two
                        // rows when they match.
                        tvOverweight.setTextColor(ContextCompat.getColor(context2, R.color.norm_range_highlight_color));
                        tvOverweightRange.setTextColor(ContextCompat.getColor(context2, R.color.norm_range_highlight_color));
                    } else if (level == 3) {
                        tvObesity.setTextColor(ContextCompat.getColor(context2, R.color.norm_range_highlight_color));
                        tvObesityRange.setTextColor(ContextCompat.getColor(context2, R.color.norm_range_highlight_color));
                    } else if (level == 4) {
                        tvExtremeObesity.setTextColor(ContextCompat.getColor(context2, R.color.norm_range_highlight_color));
                        tvExtremeObesityRange.setTextColor(ContextCompat.getColor(context2, R.color.norm_range_highlight_color));
                    }
                }
            }
        } else if (rowMode == 3) {
            // Six-band table from getTable, which must hold at least five thresholds because
            // indexes 0 to 4 are read for the labels.
            view = layoutInflater.inflate(R.layout.dialog_whr_measurements, (ViewGroup) null);
            item.bottomLabel = (TextView) view.findViewById(R.id.bottom_content);
            item.topLabel = (TextView) view.findViewById(R.id.top_content);
            item.middleLabel = (TextView) view.findViewById(R.id.middle_content);
            item.bottomLabel.setText(item.getResources().getString(R.string.factor_height) + ": " + formatter.formatSmallLength(bodyCalc.getSizeMeters(), true));
            item.topLabel.setText(item.getResources().getString(R.string.factor_age) + ": " + bodyCalc.getAge());
            item.middleLabel.setText(item.getResources().getString(R.string.factor_gender) + ": " + formatter.formatGender(bodyCalc.getGender()));
            HeartRateGraphSeries seriesStored11 = item.data;
            if (seriesStored11 != null) {
                // whr is compared as a raw ratio against getTable. Only the labels are
                // scaled by 100.
                double whr = seriesStored11.getLastValidPoint(4)[1];
                TextView tvWhrLevel1 = (TextView) view.findViewById(R.id.tvWhrLevel1);
                TextView tvWhrLevel1Range = (TextView) view.findViewById(R.id.tvWhrLevel1Range);
                TextView tvWhrLevel2 = (TextView) view.findViewById(R.id.tvWhrLevel2);
                TextView tvWhrLevel2Range = (TextView) view.findViewById(R.id.tvWhrLevel2Range);
                TextView tvWhrLevel3 = (TextView) view.findViewById(R.id.tvWhrLevel3);
                TextView tvWhrLevel3Range = (TextView) view.findViewById(R.id.tvWhrLevel3Range);
                TextView tvWhrLevel4 = (TextView) view.findViewById(R.id.tvWhrLevel4);
                TextView tvWhrLevel4Range = (TextView) view.findViewById(R.id.tvWhrLevel4Range);
                TextView tvWhrLevel5 = (TextView) view.findViewById(R.id.tvWhrLevel5);
                TextView tvWhrLevel5Range = (TextView) view.findViewById(R.id.tvWhrLevel5Range);
                TextView tvWhrLevel6 = (TextView) view.findViewById(R.id.tvWhrLevel6);
                TextView tvWhrLevel6Range = (TextView) view.findViewById(R.id.tvWhrLevel6Range);
                double[] table4 = bodyCalc.getTable();
                if (table4 != null) {
                    tvWhrLevel1.setTextColor(ContextCompat.getColor(context2, R.color.norm_range_text_color));
                    tvWhrLevel1Range.setTextColor(ContextCompat.getColor(context2, R.color.norm_range_text_color));
                    tvWhrLevel2.setTextColor(ContextCompat.getColor(context2, R.color.norm_range_text_color));
                    tvWhrLevel2Range.setTextColor(ContextCompat.getColor(context2, R.color.norm_range_text_color));
                    tvWhrLevel3.setTextColor(ContextCompat.getColor(context2, R.color.norm_range_text_color));
                    tvWhrLevel3Range.setTextColor(ContextCompat.getColor(context2, R.color.norm_range_text_color));
                    tvWhrLevel4.setTextColor(ContextCompat.getColor(context2, R.color.norm_range_text_color));
                    tvWhrLevel4Range.setTextColor(ContextCompat.getColor(context2, R.color.norm_range_text_color));
                    tvWhrLevel5.setTextColor(ContextCompat.getColor(context2, R.color.norm_range_text_color));
                    tvWhrLevel5Range.setTextColor(ContextCompat.getColor(context2, R.color.norm_range_text_color));
                    tvWhrLevel6.setTextColor(ContextCompat.getColor(context2, R.color.norm_range_text_color));
                    tvWhrLevel6Range.setTextColor(ContextCompat.getColor(context2, R.color.norm_range_text_color));
                    // Thresholds are shown times 100 and truncated, so 0.855 shows as "85 %".
                    tvWhrLevel1Range.setText("< " + ((int) (table4[0] * 100.0d)) + " %");
                    tvWhrLevel2Range.setText(((int) (table4[0] * 100.0d)) + " - " + ((int) (table4[1] * 100.0d)) + " %");
                    tvWhrLevel3Range.setText(((int) (table4[1] * 100.0d)) + " - " + ((int) (table4[2] * 100.0d)) + " %");
                    tvWhrLevel4Range.setText(((int) (table4[2] * 100.0d)) + " - " + ((int) (table4[3] * 100.0d)) + " %");
                    tvWhrLevel5Range.setText(((int) (table4[3] * 100.0d)) + " - " + ((int) (table4[4] * 100.0d)) + " %");
                    tvWhrLevel6Range.setText("> " + ((int) (table4[4] * 100.0d)) + " %");
                    // Index of the first threshold above the value; past the last one selects the top row
                    int level;
                    // Example: thresholds {0.8, 0.85, 0.9, 0.95, 1.0} and whr 0.92: the loop
                    // passes 0.8, 0.85 and 0.9, then stops at 0.95, so level 3 highlights the
                    // fourth band. A ratio of 1.05 passes all five, and fallback 5 selects "> 100
                    // %".
                    if (whr > 0.0d) {
                        double[] thresholds = bodyCalc.getTable();
                        int length = thresholds.length;
                        level = 0;
                        // fallback starts at 6, which highlights nothing, and becomes 5 once a
                        // threshold has been passed.
                        int fallback = 6;
                        while (true) {
                            if (level >= length) {
                                level = fallback;
                                break;
                            }
                            if (whr < thresholds[level]) {
                                break;
                            }
                            level++;
                            fallback = 5;
                        }
                    } else {
                        // A value of zero or less takes level 6, so no band is highlighted.
                        level = 6;
                    }
                    if (level == 0) {
                        tvWhrLevel1.setTextColor(ContextCompat.getColor(context2, R.color.norm_range_highlight_color));
                        tvWhrLevel1Range.setTextColor(ContextCompat.getColor(context2, R.color.norm_range_highlight_color));
                    } else if (level == 1) {
                        tvWhrLevel2.setTextColor(ContextCompat.getColor(context2, R.color.norm_range_highlight_color));
                        tvWhrLevel2Range.setTextColor(ContextCompat.getColor(context2, R.color.norm_range_highlight_color));
                    } else if (level == 2) {
                        tvWhrLevel3.setTextColor(ContextCompat.getColor(context2, R.color.norm_range_highlight_color));
                        tvWhrLevel3Range.setTextColor(ContextCompat.getColor(context2, R.color.norm_range_highlight_color));
                    } else if (level == 3) {
                        tvWhrLevel4.setTextColor(ContextCompat.getColor(context2, R.color.norm_range_highlight_color));
                        tvWhrLevel4Range.setTextColor(ContextCompat.getColor(context2, R.color.norm_range_highlight_color));
                    } else if (level == 4) {
                        tvWhrLevel5.setTextColor(ContextCompat.getColor(context2, R.color.norm_range_highlight_color));
                        tvWhrLevel5Range.setTextColor(ContextCompat.getColor(context2, R.color.norm_range_highlight_color));
                    } else if (level == 5) {
                        tvWhrLevel6.setTextColor(ContextCompat.getColor(context2, R.color.norm_range_highlight_color));
                        tvWhrLevel6Range.setTextColor(ContextCompat.getColor(context2, R.color.norm_range_highlight_color));
                    }
                }
            }
        }
        // Any table from the holder's previous item is cleared before the new one is added.
        RelativeLayout details = holder.details;
        details.removeAllViews();
        ImageView arrow = holder.arrow;
        // The arrow and the expand state apply only to rows that have a table; holder.row is set
        // only then, so onClick has a helper to update.
        if (view != null) {
            if (view.getParent() != null) {
                ((ViewGroup) item.plot.getParent()).removeView(item.plot);
            }
            arrow.setVisibility(View.VISIBLE);
            details.addView(view);
            holder.row = item;
            // flagged true means the user collapsed the panel, so it is hidden with the arrow at
            // 0. Otherwise it is shown with the arrow at 180, matching the angles onClick animates
            // to.
            if (item.flagged) {
                details.setVisibility(View.GONE);
                arrow.setRotation(0.0f);
            } else {
                details.setVisibility(View.VISIBLE);
                arrow.setRotation(180.0f);
            }
        } else {
            // With no table there is nothing to expand, so the arrow is hidden and cannot be
            // tapped.
            arrow.setVisibility(View.GONE);
        }
    }

    /**
     * Every row uses the same layout; passing false with the parent applies its layout params
     * without attaching the view, which RecyclerView does itself.
     */
    @Override
    public final ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_selectable, parent, false);
        return new ItemViewHolder(view);
    }

    /**
     * Reads checked flags from a string such as "true;false;TRUE", which sets options 0 and 2 to
     * checked and option 1 to unchecked (parseBoolean ignores case and treats any other text as
     * false). Entries past the option count are ignored, and options with no entry keep their
     * current value.
     */
    public final void restorePreferences(String keys) {
        // A null or empty string leaves every flag as it is, but the visible list is still
        // rebuilt.
        if (keys != null && !keys.equals("")) {
            try {
                String[] split = keys.split(";");
                for (int i = 0; i < split.length; i++) {
                    SelectableItem[] selectableItemArr = this.options;
                    if (i < selectableItemArr.length) {
                        selectableItemArr[i].checked = Boolean.parseBoolean(split[i]);
                    }
                }
            } catch (Exception e) {
                Log.d("t7.a", "No preferences for dialog.");
            }
        }
        // Visible rows are rebuilt from the flags; no notify method is called here, so the list
        // view is not told about the change.
        rebuildVisibleItems();
    }

    /**
     * Clears visibleItems and adds rows[i] for each checked options[i], keeping option order; with
     * six options, rows[6] is never added.
     */
    public final void rebuildVisibleItems() {
        ArrayList arrayList = this.visibleItems;
        arrayList.clear();
        int i = 0;
        while (true) {
            SelectableItem[] selectableItemArr = this.options;
            if (i >= selectableItemArr.length) {
                return;
            }
            if (selectableItemArr[i].checked) {
                arrayList.add(this.rows[i]);
            }
            i++;
        }
    }
}
