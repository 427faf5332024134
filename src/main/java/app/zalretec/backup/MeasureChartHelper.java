/*
 * Builds and styles one DataPlot chart for a single body measure, chosen by mode. The constructor
 * applies shared colours, visibility, line widths and font sizes. It then sets up the left axis
 * for the chosen mode, adds a shaded reference interval taken from UserProfile, and reads a
 * per-mode preference flag. ZalreTecFragment later puts a loaded series into data and rescales the
 * axis from it, using unionRange to merge the reference range with the data range. The nested
 * formatters turn left-axis values into integer or percent labels.
 */
package app.zalretec.backup;

import app.broadcast.SharedHelpers;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.mivatec.dataplot.axis.Interval;
import app.chart.view.LabelFormatter;
import app.workout.model.UserProfile;
import app.workout2.UnitFormatter;

import com.mivatec.dataplot.DataPlot;

import java.util.ArrayList;

public final class MeasureChartHelper {
    public TextView bottomLabel;
    /**
     * Assigned by ZalreTecFragment after each load; may be null when the cursor was null. Its
     * mMinValues and mMaxValues, indexed by column, feed the axis range.
     */
    public HeartRateGraphSeries data;
    /**
     * Read from a boolean preference whose key depends on mode, for modes 0 to 3 only. For any
     * other mode it stays false.
     */
    public boolean flagged;
    public final UserProfile bodyCalc;
   public final UnitFormatter unitConverter;
   public final FragmentActivity activity;
   public final DataPlot  plot;
   public final SharedPreferences prefs;
    /**
     * Modes 0 to 3 get their own axis setups and reference intervals, and modes 4 to 6 share one
     * integer-labelled setup. The fragment plots series column mode + 1, so mode 0 shows column 1.
     */
    public int mode = 0;
    public TextView topLabel;
    public TextView middleLabel;

    /**
     * Needs the fragment to be attached, since every resource, colour and preference lookup goes
     * through its activity.
     */
    public MeasureChartHelper(Fragment fragment, int mode) {
        this.activity = fragment.getActivity();
        this.prefs = PreferenceManager.getDefaultSharedPreferences(this.activity);
        this.mode = mode;
        this.unitConverter = new UnitFormatter(activity);
        this.bodyCalc = new UserProfile(this.activity);
        double[] rangeVals;
        this.plot = new DataPlot(this.activity);
        this.plot.setBottomAxis_LabelAngle(45);
        this.plot.setBottomAxis_ShowLables(true);
        this.plot.setBottomAxis_ShowTicks (true);
        this.plot.setGlobal_Backgroundcolor(ContextCompat.getColor(this.activity, 2131100464));
        this.plot.setGlobal_AxisLineColor(ContextCompat.getColor(this.activity, 2131100570));
        this.plot.setGlobal_GridLineColor(ContextCompat.getColor(this.activity, 2131100570));
        this.plot.setGlobal_OnClickAxis(true);
        this.plot.setGlobal_TickLineColor(ContextCompat.getColor(this.activity, 2131100570));
        this.plot.setGraph_Charttype(3);
        this.plot.setGraph_GridColor(ContextCompat.getColor(this.activity, 2131100570));
        this.plot.setGraph_LabelColor(ContextCompat.getColor(this.activity, 2131100570));
        this.plot.setGraph_Series1FillColor(ContextCompat.getColor(this.activity, 2131100527));
        this.plot.setGraph_Series1LineColor(ContextCompat.getColor(this.activity, 2131100523));
        this.plot.setGraph_Series2FillColor(ContextCompat.getColor(this.activity, 2131100531));
        this.plot.setGraph_Series2LineColor(ContextCompat.getColor(this.activity, 2131100529));
        this.plot.setGraph_ShadowColor(0);
        this.plot.setGraph_ShowGrid(true);
        this.plot.setGraph_ShowShadow(true);
        this.plot.setLeftAxis_Show(true);
        this.plot.setLeftAxis_ShowLables(true);
        this.plot.setLeftAxis_ShowTicks (true);
        this.plot.setRightAxis_Show (false);
        this.plot.setRightAxis_ShowLables (false);
        this.plot.setRightAxis_ShowTicks (false);
        this.plot.setTitle_BaseString(this.getResources().getString(2131951662));
        this.plot.setTitle_Show(false);
        this.plot.setTitle_ShowButtons(false);
        this.plot.setTitle_ShowLeftAxisTitle(false);
        this.plot.setTitle_ShowRightAxisTitle(false);
        this.plot.setTitle_ButtonBackgroundColor(ContextCompat.getColor(this.activity, 2131100570));
        this.plot.setTitle_DeviderColor(ContextCompat.getColor(this.activity, 2131100570));
        this.plot.setTitle_ButtonFocusFrameColor(ContextCompat.getColor(this.activity, 2131100570));
        // Commits the colour and visibility settings first. The widths and font sizes below are
        // committed by a second call.
        this.plot.applySettings();
        this.plot.setGlobal_AxisLineWidth(2);
        this.plot.setGlobal_FontSizeLabels(12);
        this.plot.setGlobal_FontSizeTitle(15);
        this.plot.setGlobal_GridLineWidth(1);
        this.plot.setGlobal_TickLineWidth(2);
        this.plot.setGraph_GridLineWidth(1);
        this.plot.setGraph_SeriesLineWidth(2);
        this.plot.setGraph_ShadowLineWidth(2);
        this.plot.applySettings();
        switch (this.mode) {
            case 0: {
                // Mode 0 leaves autoscaling on, seeds the axis at 70 to 90 and keeps a minimum
                // span of 10. It shades getScaledRange only when that returns a pair.
                this.plot.setLeftAxis_AutoscaleOff (false);
                this.plot.setLeftAxis_Ticksnumber(6);
                this.plot.setLeftAxis_MinValue(70f);
                this.plot.setLeftAxis_MaxValue(90f);
                this.plot.setLeftAxis_MinimumDeltaScale(10f);
                float[] bodyLimit = bodyCalc.getScaledRange();
                if (bodyLimit != null) {
                    ArrayList<Interval> intervalList = new ArrayList(1);
                    intervalList.add(new Interval(bodyLimit[0], bodyLimit[1], ContextCompat.getColor(activity, 2131100478)));
                    this.plot.setIntervalList(intervalList);
                }
                this.flagged = this.prefs.getBoolean(getResources().getString(2131952504), false);
                break;
            }
            case 1: {
                // Mode 1 uses a fixed 0 to 0.5 axis with percent labels, so 0.25 is shown as "25
                // %". Its double range values are narrowed to floats for the Interval.
                this.plot.setLeftAxis_AutoscaleOff (true);
                this.plot.setLeftAxis_MinValue(0f);
                this.plot.setLeftAxis_MaxValue(0.5f);
                this.plot.setLeftAxis_Ticksnumber(5);
                rangeVals = this.bodyCalc.getRangeValues();
                float[] limits = null;
                if (rangeVals != null) {
                    limits = new float[2];
                    limits[0] = (float) rangeVals[0];
                    limits[1] = (float) rangeVals[1];
                }
                if (limits != null) {
                    ArrayList<Interval> intervalList = new ArrayList(1);
                    intervalList.add(new Interval(limits[0], limits[1], ContextCompat.getColor(activity, 2131100478)));
                    this.plot.setIntervalList(intervalList);
                }
                this.plot.setLeftAxisLabelFormatter(new PercentLabelFormatter());
                this.flagged = this.prefs.getBoolean(getResources().getString(2131952500), false);
                break;
            }
            // Mode 2 uses a fixed 10 to 35 axis with 4 ticks and shades getAdultRange when
            // present.
            case 2: {
                this.plot.setLeftAxis_AutoscaleOff(true);
                this.plot.setLeftAxis_Ticksnumber(4);
                this.plot.setLeftAxis_MinValue(10f);
                this.plot.setLeftAxis_MaxValue(35f);
                float[] vals = this.bodyCalc.getAdultRange();
                if (vals != null) {
                    ArrayList<Interval> intervalList = new ArrayList(1);
                    intervalList.add(new Interval(vals[0], vals[1], ContextCompat.getColor(activity, 2131100478)));
                    this.plot.setIntervalList(intervalList);
                }
                this.flagged = this.prefs.getBoolean(getResources().getString(2131952501), false);
                break;
            }
            case 3: {
                this.plot.setLeftAxis_AutoscaleOff(true);
                this.plot.setLeftAxis_Ticksnumber(4);
                this.plot.setLeftAxis_MinValue(0f);
                this.plot.setLeftAxis_MaxValue(1f);
                // Mode 3 takes entries 1 and 2 of getTable as the shaded band, not entries 0 and
                // 1.
                rangeVals = this.bodyCalc.getTable();
                float[] limits2 = null;
                if (rangeVals != null) {
                    limits2 = new float[2];
                    limits2[0] = (float) rangeVals[1];
                    limits2[1] = (float) rangeVals[2];
                }
                if (limits2 != null) {
                    ArrayList<Interval> intervalList = new ArrayList(1);
                    intervalList.add(new Interval(limits2[0], limits2[1], ContextCompat.getColor(activity, 2131100478)));
                    this.plot.setIntervalList(intervalList);
                }
                this.plot.setLeftAxisLabelFormatter(new PercentLabelFormatter());
                this.flagged = this.prefs.getBoolean(getResources().getString(2131952505), false);
                break;
            }
            case 4:
            case 5:
            // Modes 4 to 6 add no interval and read no flag. They only set 6 ticks, a minimum span
            // of 10 and whole-number labels.
            case 6: {
                this.plot.setLeftAxis_Ticksnumber(6);
                this.plot.setLeftAxis_MinimumDeltaScale(10f);
                this.plot.setLeftAxisLabelFormatter(new IntegerLabelFormatter());
                break;
            }
            default: {
                break;
            }
        }
        // Commits the mode-specific axis settings made in the switch.
        this.plot.applySettings();
        if (this.middleLabel != null && this.bottomLabel != null) {
            if (this.topLabel != null) {
                    this.topLabel.setText(this.getResources().getString(2131951638) + ": " + this.bodyCalc.getAge());
                    this.middleLabel.setText(this.getResources().getString(2131951846) + ": " + this.unitConverter.formatGender(this.bodyCalc.getGender()));
                    this.bottomLabel.setText(this.activity.getResources().getString(2131951913) + ": " + this.unitConverter.formatSmallLength(this.bodyCalc.getSizeMeters(), true));
            }
        }
    }

    public final Resources getResources() {
        return this.activity.getResources();
    }

    /**
     * Combines range pairs (value pairs as two floats in an array)
     * into the range that covers all of them (maximum range)
     */
    public static float[] unionRange(float[]... ranges) {
        // Skips null pairs and inverted pairs where the first value exceeds the second. For
        // example, {1,5}, null, {5,2} and {3,8} give {1,8}. With no arguments, or when none
        // qualifies, the result is null.
        float[] rangeB = null;
        if (ranges.length > 0) {
            // The infinities are starting values, so the first accepted pair replaces both ends.
            rangeB = new float[]{Float.POSITIVE_INFINITY, Float.NEGATIVE_INFINITY};
        }
        boolean hasSome = false;
        for (float[] rangeA : ranges) {
            // Equal ends are accepted, so {4,4} alone yields the zero-width range {4,4}.
            if (rangeA != null && !(rangeA[0] > rangeA[1])) {
                if (rangeA[0] < rangeB[0]) {
                    rangeB[0] = rangeA[0];
                }
                if (rangeA[1] > rangeB[1]) {
                    rangeB[1] = rangeA[1];
                }
                hasSome = true;
            }
        }
        // return only if we have some data
        if (hasSome)
            return rangeB;
        else
            return null;
    }

    public static final class IntegerLabelFormatter implements LabelFormatter {
        public IntegerLabelFormatter() {
        }

        @Override
        public final String format(float value) {
            // Rounds to the nearest whole number with halves going up: 12.5 gives "13" and -0.4
            // gives "0".
            return "" + Math.round(value);
        }
    }

    public static final class PercentLabelFormatter implements LabelFormatter {
        public PercentLabelFormatter() {
        }

        @Override
        public final String format(float value) {
            // Scales the fraction by 100 and truncates toward zero before adding the " %" suffix,
            // so 0.257 becomes 25.
            return SharedHelpers.appendIntAndString(new StringBuilder(), (int) (value * 100f), " %");
        }
    }
}
