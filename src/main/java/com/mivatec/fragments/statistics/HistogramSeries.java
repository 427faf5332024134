/*
 * Draws the cached points as a bar chart, one evenly spaced bar per point in list order, with each
 * nonzero value written vertically at its bar. Points enter as x/y pairs through addPoint; only y
 * sets bar height, scaled between the min and max passed to draw. The constructor builds the text
 * and fill paints from resources and screen density, and getName and getUnit serve labels for
 * dimension 1.
 */
package com.mivatec.fragments.statistics;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.jalsarix.global.types.UnitLength;
import com.mivatec.R;
import com.mivatec.dataplot.axis.BottomAxisV2;
import com.mivatec.dataplot.axis.IAxisLabelFormatter;
import com.mivatec.dataplot.series.Series;

import java.util.List;

public class HistogramSeries extends Series{

    private static final int DATAARRAYWIDTH = 2;
    private final static String TAG = "HistogramSeries";
    /**
     * Only index 1 of these arrays is filled; index 0 stays null, so getName and getUnit return
     * null for dimension 0.
     */
    private String mNames[];
    private String[] mUnitMetric;
    private String[] mUnitImperial;
    /**
     * Nothing in this class reassigns it, so getUnit returns the metric unit.
     */
    private UnitLength mUnitLength = UnitLength.METRIC;
    private float mTextSize = 16;
    private Paint mTextPaint = new Paint();
    private Paint mGraphFillPaint = new Paint();

	public HistogramSeries(Context context) {
		super(1, DATAARRAYWIDTH);
		mNames = new String[DATAARRAYWIDTH];
		mNames[1] = "Histogramm";
		mUnitImperial = new String[DATAARRAYWIDTH];
        mUnitImperial[1] = "ft";
		mUnitMetric = new String[DATAARRAYWIDTH];
        mUnitMetric[1] = "m";


        // Converts 16 from density-independent units to pixels, for example 32 px at density 2.
        mTextSize *= context.getResources().getDisplayMetrics().density;

        mTextPaint.setStyle(Paint.Style.STROKE);
        mTextPaint.setColor(context.getResources().getColor(R.color.mivatec20_gray_dark));
        mTextPaint.setTextSize(mTextSize);
        mTextPaint.setAntiAlias(true);

        mGraphFillPaint.setStyle(Paint.Style.FILL);
        mGraphFillPaint.setColor(context.getResources().getColor(R.color.mivatec20_orange_500));
        mGraphFillPaint.setAntiAlias(true);
	}

	@Override
    public void draw(Canvas canvas, RectF bounds, float min, float max, IAxisLabelFormatter leftLabelFormatter) {
        // Together these put a value v at height*(v-min)/(max-min) pixels above the bottom edge,
        // so max must differ from min. Example: height 200, min 0, max 50 and v 25 give scale 4,
        // shift 0 and a bar top at y 100.
        float viewportScale = bounds.height() / (max - min);
        float viewportMinShift = (bounds.height() * min) / (max - min);

        if(mCachedData != null) {
            // The loop holds the list's monitor, so writers that lock the same list cannot change
            // it mid-draw.
            synchronized (mCachedData) {
                // Bars are placed by list index, not by the x stored in value[0]; with width 300
                // and 10 points each slot is 30 px.
                float barWidth = bounds.width()/mCachedData.size();
                int index = 0;
                for (double[] value : this.mCachedData) {
                    float entryPosition = index * barWidth + 0.5f*barWidth;
                    float entryTopY = bounds.height() - ((((float)value[1]) * viewportScale) - viewportMinShift );
                    // Each bar fills 90 percent of its slot: a 30 px slot at index 2 is centred at
                    // 75, and its rectangle spans 61.5 to 88.5.
                    float renderedBarWidth = 0.9f* barWidth/(DATAARRAYWIDTH-1);
                    canvas.drawRect(entryPosition - renderedBarWidth / 2, entryTopY, entryPosition + renderedBarWidth / 2, bounds.height(), mGraphFillPaint);

                    //do not write "0" values. 
                    if(((float)value[1]) != 0.f){
                        String textToDraw;
                        if(leftLabelFormatter != null) {
                            textToDraw = leftLabelFormatter.Format((float) value[1]);
                        }
                        else {
                            textToDraw = Float.toString((float) value[1]);
                        }
                        float textLength = mTextPaint.measureText(textToDraw);
                        canvas.save();
                        // Short labels are drawn vertically at the bar top, long ones from the bottom edge
                        if(textLength < bounds.height()/2) {
                            canvas.translate(entryPosition, entryTopY);
                            canvas.rotate(-90);
                            // After the -90 rotation the x axis points up the screen. A bar top in
                            // the upper half puts the text below the top, inside the bar; a lower
                            // top starts the text half a text size above the bar.
                            if(entryTopY < bounds.height() / 2) {
                                canvas.drawText(textToDraw, -textLength - mTextPaint.getTextSize() / 2, mTextPaint.getTextSize()/2, mTextPaint);
                            }
                            else {
                                canvas.drawText(textToDraw, mTextPaint.getTextSize() / 2, 0, mTextPaint);
                            }
                        }
                        else {
                            // Long labels start half a text size above the bottom edge and run
                            // upward along the bar.
                            canvas.translate(entryPosition, bounds.height());
                            canvas.rotate(-90);
                            canvas.drawText(textToDraw, mTextPaint.getTextSize() / 2, 0, mTextPaint);
                        }
                        canvas.restore();
                    }

                    index++;
                }
            }
        }
    }

    @Override
    protected void buildSplinDataArrays() {

    }

    @Override
    public int getGraphType() {
        return 0;
    }

    @Override
    public String getUnit(int dimention) {
        switch(mUnitLength)
        {
            case METRIC:
                return mUnitMetric[dimention];
            case IMPERIAL:
                return mUnitImperial[dimention];
            default:
                return null;
        }
    }

    @Override
    public String getName(int dimention) {
        return mNames[dimention];
    }

    @Override
    public float getMinViewportWidth(int dimension) {
        return 0;
    }

    @Override
    public float getxMax(int dimension)
    {
        return (float) super.getMax(dimension);
    }

    @Override
    public float getxMin(int dimension) {
        return (float) super.getMin(dimension);
    }

    @Override
    public float getyMax(int dimension)
    {
        return (float)super.getMax(dimension);
    }

    @Override
    public float getyMin(int dimension) {
        return (float)super.getMin(dimension);
    }

    /**
     * Stores a two-element pair matching DATAARRAYWIDTH; y becomes value[1], which draw reads for
     * bar height.
     */
    public void addPoint(float x, float y)
    {
        super.addData(new double[]{x, y});
    }

    @Override
    public void draw(Canvas canvas, RectF bounds, float viewPortWidth, float viewPortMinX, float viewPortScale, float minLeft, Paint linePaint, Paint splinePaint, Paint areaPaint, int minI, int maxI, int maxBlockSize) {}

    @Override
    public void draw(Canvas canvas, RectF bounds, float viewPortWidth, float viewPortMinX, float viewPortScale, float minLeft, BottomAxisV2 bottomAxis, float[] times, float timePerDistance, boolean filled, boolean stacked, boolean showmax, boolean showmin, boolean pause) {}

}
