/*
 * Draws one data column as a line with a filled area beneath it and a shadow offset by two pixels,
 * scaling values linearly into the given rectangle. The public draw walks mCachedData while
 * holding its lock. It remembers the last point left of the rectangle, clips the first visible
 * segment at the left border and the last one at the right border, then stops. When either axis
 * range is empty it writes a "no data" label instead. The x and y min/max queries all return
 * super.getMin or super.getMax for the requested column.
 */
package com.mivatec.dataplot.series;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.DisplayMetrics;

import com.mivatec.dataplot.axis.BottomAxisV2;
import com.mivatec.dataplot.axis.IAxisLabelFormatter;

public class TestSeriesV2 extends Series {

    // data array witdh
    private static final int DATAARRAYWIDTH = 4;

    // text size for data
    public float mTextSize = 9;
    /**
     * draw sets seg to 1 for every point and resets seg_prev to -1 at its start, so seg_prev
     * equals seg only after a point has been recorded in the current call.
     */
    private int seg;
    private int seg_prev;
    /**
     * Screen coordinates of the current point and of the last recorded point, kept as fields
     * across loop iterations.
     */
    float y;
    float y_prev;
    float x;
    float x_prev;

    // different types of data
    public enum Data {
        TESTDATA
    }

    private Path mPathSeriesFill = new Path();
    private Path mPathSeries = new Path();

    /**
     * Only indexes 1 and 2 are filled, so getName and the no-data label see null for columns 0 and
     * 3.
     */
    private String[] mNames = new String[DATAARRAYWIDTH];
    public String mTextNo;

    public TestSeriesV2(Context context) {
        super(DATAARRAYWIDTH);

        mNames[1] = "Y1";
        mNames[2] = "Y2";

        mTextNo = "No Data ";

        if (context != null) {
            Resources r = context.getResources();
            DisplayMetrics dm = r.getDisplayMetrics();
            // Converts the size to pixels, e.g. 9 at density 2.0 gives 18; a null context leaves
            // it at 9.
            mTextSize = mTextSize * dm.density;
        }

    }

    @Override
    protected void buildSplinDataArrays() {
    }

    @Override
    public void addData(double[] doubles) {
        // A shorter input array throws ArrayIndexOutOfBoundsException, and values past index 3 are
        // dropped.
        super.addData(new double[]{doubles[0], doubles[1], doubles[2], doubles[3]});
    }

    @Override
    public void draw(Canvas canvas, RectF rect, float xmin, float xmax, float ymin, float ymax, Paint p, Paint paintFilling,
                     Paint paintShadow, int xIndex, int yIndex, int gravity) {
        String tmp = ("rect:"+rect.toShortString() + " xmin=" + xmin + " xmax=" + xmax + " ymin=" + ymin + " ymax=" + ymax);

        // no valid data to be displayed
        if (xmin == xmax || ymin == ymax) {
            p.setTextSize(mTextSize);
            p.setStyle(Paint.Style.FILL);

            // gravity 0: text on the left, otherwise right aligned
            if (gravity == 0) {
                // The baseline sits one text size below the top and one text size in from the
                // left.
                canvas.drawText(mTextNo + mNames[yIndex], mTextSize, mTextSize, p);
            } else {
                // Right-aligns with a one-text-size margin, e.g. width 300, text 80, size 18 gives
                // x = 202.
                float tmpxoff = rect.width()
                        - p.measureText(mTextNo + mNames[yIndex])
                        - mTextSize;
                float tmpyoff = mTextSize;
                canvas.drawText(mTextNo + mNames[yIndex], tmpxoff, tmpyoff, p);
            }
            // Returns p to stroke style so later line drawing with the same paint is not filled.
            p.setStyle(Paint.Style.STROKE);
            return;
        }

        // n stays 1 until the first visible point starts the path; tflg records that a point left
        // of the rectangle was seen.
        int n = 1;
        boolean tflg = false;
        float h = rect.width();
        float m = (xmax - xmin);
        float m2 = h / m;
        // x maps to (v - xmin) * width / (xmax - xmin), e.g. width 200, range 10..60: m2 = 4, b =
        // 40, so v = 35 gives 100.
        float b = (rect.width() * xmin) / m;

        h = rect.height();
        m = (ymax - ymin);
        float m3 = h / m;
        float b2 = (rect.height() * ymin) / m;
        seg_prev = -1;
        mPathSeries.reset();
        mPathSeriesFill.reset();

        synchronized (mCachedData) {
            for (int i = 0; i < mCachedData.size(); i++) {
                double dt[] = mCachedData.get(i);

                // Null rows are skipped without breaking the path.
                if (dt == null) continue;
                seg = 1;
                x = (m2 * (float) dt[xIndex]) - b;
                y = (m3 * (float) dt[yIndex]) - b2;
                // Flips y because canvas y grows downward, e.g. height 100, range 0..50, value 10:
                // 20 becomes 80.
                y = rect.height() - y;

                // Points left of the rectangle are not drawn, only kept as the start for a
                // left-border clip.
                if (x < 0) {
                    x_prev = x;
                    y_prev = y;
                    seg_prev = seg;
                    tflg = true;
                    continue;
                }

                // The first point beyond the right edge ends the loop; rows after it are not
                // visited.
                if (x > rect.width()) {
                    // No visible point yet, but one lies to the left: the path starts at that
                    // off-screen point, so a single segment crossing the whole rectangle still
                    // gets drawn.
                    if (n == 1 && tflg) {
                        mPathSeries.reset();
                        mPathSeriesFill.reset();

                        mPathSeries.moveTo(x_prev, y_prev);
                        mPathSeriesFill.moveTo(0, rect.height());
                        mPathSeriesFill.lineTo(0, y_prev);
                        mPathSeriesFill.lineTo(x_prev, y_prev);
                    }

                    // clip the last segment at the right border
                    if (seg_prev == seg) {
                        float m1Tmp = (y - y_prev) / (x - x_prev);
                        // Evaluates the line through both points at x = width, e.g. previous
                        // (190,50), current (210,70), width 200: slope 1, y = 70 - 10 = 60.
                        float b1Tmp = y - m1Tmp * (x - rect.width());
                        x_prev = rect.width();
                        y_prev = b1Tmp;
                        mPathSeries.lineTo(x_prev, y_prev);
                        mPathSeriesFill.lineTo(x_prev, y_prev);
                    }
                    break;
                }

                if (n == 1) {
                    mPathSeries.reset();
                    mPathSeriesFill.reset();

                    n = 0;

                    // clip the first segment at the left border
                    if (tflg && seg_prev == seg) {
                        float m1Tmp = (y - y_prev) / (x - x_prev);
                        // Y-intercept at x = 0, e.g. previous (-10,40), current (10,60): slope 1,
                        // b1Tmp = 60 - 10 = 50.
                        float b1Tmp = y - m1Tmp * x;
                        tflg = false;
                        mPathSeries.moveTo(0, b1Tmp);
                        mPathSeries.lineTo(x, y);
                        // The fill starts at the bottom-left corner so the closed shape covers the
                        // area under the curve.
                        mPathSeriesFill.moveTo(0, rect.height());
                        mPathSeriesFill.lineTo(0, b1Tmp);
                        mPathSeriesFill.lineTo(x, y);
                    } else {
                        mPathSeries.moveTo(x, y);
                        mPathSeriesFill.moveTo(x, rect.height());
                        mPathSeriesFill.lineTo(x, y);
                    }
                    x_prev = x;
                    y_prev = y;
                    seg_prev = seg;
                    continue;
                }

                // A segment change flushes the current paths and starts new ones at this point.
                if (seg_prev != seg) {
                    mPathSeriesFill.lineTo(x_prev, rect.height());
                    mPathSeriesFill.close();
                    draw(canvas, paintFilling, paintShadow, p);

                    mPathSeries.reset();
                    mPathSeriesFill.reset();
                    mPathSeries.moveTo(x, y);
                    mPathSeriesFill.moveTo(x, rect.height());
                    mPathSeriesFill.lineTo(x, y);
                    x_prev = x;
                    y_prev = y;
                    seg_prev = seg;
                    continue;
                }

                // skip points too close to the previous one
                if ((Math.abs(x - x_prev) + Math.abs(y - y_prev)) > 5.0) {
                    mPathSeries.lineTo(x, y);
                    mPathSeriesFill.lineTo(x, y);
                    x_prev = x;
                    y_prev = y;
                    seg_prev = seg;
                }
            }

            // Empty when there are no rows or every point lay left of the rectangle.
            if (mPathSeries.isEmpty()) return;
            // Drops the fill to the bottom at the last recorded x before closing it.
            mPathSeriesFill.lineTo(x_prev, rect.height());
            mPathSeriesFill.close();
            canvas.drawPath(mPathSeriesFill, paintFilling);

            canvas.save();
            // The shadow is shifted 2 px right and down and drawn before the line so the line
            // stays on top; restore undoes the shift.
            canvas.translate(2, 2);
            canvas.drawPath(mPathSeries, paintShadow);
            canvas.restore();
            canvas.drawPath(mPathSeries, p);
        }
    }

    @Override
    public void draw(Canvas canvas, RectF rect, float xmin, float xmax, float ymin, float ymax, BottomAxisV2 mXAxis, float[] rValues, float mWidthInPixels, boolean diffLayer, boolean continuousLeft, boolean differentRight, boolean continuousRight, boolean continuousBottom) {

    }

    @Override
    public void draw(Canvas canvas, RectF rect, float xmin, float xmax, IAxisLabelFormatter mLabelFormatter) {
    }

    /**
     * Flushes the current paths in the same fill, shadow, line order as the end of the public
     * draw.
     */
    private void draw(Canvas canvas, Paint paintFilling, Paint paintShadow,
                      Paint p) {
        canvas.drawPath(mPathSeriesFill, paintFilling);

        canvas.save();
        canvas.translate(2, 2);
        canvas.drawPath(mPathSeries, paintShadow);
        canvas.restore();
        canvas.drawPath(mPathSeries, p);
    }

    @Override
    public float getxMin(int dataidx) {
        // The x and y getters both return the min or max of column dataidx; only the index chosen
        // tells them apart.
        return (float) super.getMin(dataidx);
    }

    @Override
    public float getxMax(int dataidx) {
        return (float) super.getMax(dataidx);
    }

    @Override
    public float getyMin(int dataidx) {
        return (float) super.getMin(dataidx);
    }

    @Override
    public float getyMax(int dataidx) {
        return (float) super.getMax(dataidx);
    }

    @Override
    public float getMinViewportWidth(int dataidx) {
        // Column 0 has a minimum viewport width of 60; every other column has 1.
        if (dataidx == 0)
            return 60;
        return 1;
    }

    @Override
    public String getUnit(int dataidx) {
        // Returns the same unit for every column.
        return "bpm";
    }

    @Override
    public String getName(int dataidx) {
        return mNames[dataidx];
    }

    @Override
    public int getGraphType() {
        return 0;
    }
}
