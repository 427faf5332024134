/*
 * Draws a three-column signal indicator with a status string to its right, and animates a
 * searching state. The constructor reads the layout attributes, scales sizes by display density
 * and builds one text paint and two column paints; onMeasure sizes the view to fit both parts, and
 * onDraw chooses which columns to fill from gpsState. setGpsStatus maps codes 0–5 to a drawn state
 * and one of the configured texts; code 1 instead starts BlinkRunnable, which steps gpsState
 * through four frames every 500 ms on the assigned handler. The handler field must be set before
 * setGpsStatus(1), and attach or detach restarts or cancels the queued frames.
 */
package com.mivatec.widget.gpsview;

import com.mivatec.R;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.FontMetrics;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

/**
 * The only constructor takes an AttributeSet, so the view is built through layout inflation or
 * with an explicit attribute set.
 */
public class GpsView extends View {
	// cycles the searching animation while blinking is active
	private final class BlinkRunnable implements Runnable {
        @Override
        public final void run()
        {
            // When blinking has been cleared, the state is left alone but the view still redraws
            // once and the task is not posted again, so the chain ends with this run.
            if (blinking)
            {
                // The four frames loop OFF, SEARCHING, SEARCHING_2, SEARCHING_3, and then back to
                // OFF. Any other value, such as GOOD_GPS left over from before the search, falls
                // to default and restarts at OFF.
                switch (gpsState)
                {
                    case GPS_STATE_OFF:
                        gpsState = GPS_STATE_SEARCHING_GPS;
                        break;
        
                    case GPS_STATE_SEARCHING_GPS:
                        gpsState = GPS_STATE_SEARCHING_GPS_2;
                        break;
        
                    case GPS_STATE_SEARCHING_GPS_2:
                        gpsState = GPS_STATE_SEARCHING_GPS_3;
                        break;
        
                    case GPS_STATE_SEARCHING_GPS_3:
                        gpsState = GPS_STATE_OFF;
                        break;
        
                    default:
                        gpsState = GPS_STATE_OFF;
                }
            }
        
            // self is a public field set to this, so the null check only matters if something
            // reassigns it.
            GpsView self1 = self;
            if (null != self1)
            {
                self1.invalidate();
                
                // blinking is read again after invalidate, so a setGpsStatus call with another
                // code in between stops the re-post.
                if (blinking)
                {
                    Handler handlerCurr = handler;
                    if (null != handlerCurr)
                    {
                        // At 500 ms per frame, one full loop of four frames takes two seconds.
                        handlerCurr.postDelayed(blinkTask, 500);
                    }
                }
            }
        }
    }

    /**
     * setGpsStatus overwrites this with one of the text fields below, which may be null; onDraw
     * then skips the text and onMeasure counts its width as zero.
     */
    public String statusText = "GPS OFF";
    /**
     * These six texts are set only from layout attributes, and each stays null when its attribute
     * is absent.
     */
    public String goodGpsText;
    public String moderateGpsText;
    public String poorGpsText;
    public String searchingGpsText;
    public String offGpsText;
    public String inaccurateGpsText;

    /**
     * Values 0–3 are frames of the searching animation and 4–6 are quality levels; they are not
     * the same codes that setGpsStatus accepts.
     */
    public static final int GPS_STATE_OFF = 0;
    public static final int GPS_STATE_SEARCHING_GPS = 1;
    public static final int GPS_STATE_SEARCHING_GPS_2 = 2;
    public static final int GPS_STATE_SEARCHING_GPS_3 = 3;
    public static final int GPS_STATE_POOR_GPS = 4;
    public static final int GPS_STATE_MODERATE_GPS = 5;
    public static final int GPS_STATE_GOOD_GPS = 6;

    /**
     * Any value outside 0–6 draws no columns, because the switch in onDraw has no default branch.
     */
    public volatile int gpsState = GPS_STATE_OFF;

    /**
     * This is true from a setGpsStatus(1) made while a handler is set until the next call with
     * code 0, 2, 3, 4 or 5.
     */
    public volatile boolean blinking = false;
    /**
     * While this is null, code 1 stores the searching text but starts no animation, and attach and
     * detach do nothing.
     */
    public volatile Handler handler = null;
    
    /**
     * Both rectangles are recomputed from the measured size on every onDraw.
     */
    public final RectF bounds = new RectF();
    public final RectF indicatorBounds = new RectF();
    /**
     * The sizes below are in density-independent units until the constructor multiplies them by
     * display density, and in pixels afterwards.
     */
    public float strokeWidth = 1f;
    public float textSize = 18;
    public Typeface typeface = null;
    public float gapWidth = 2;
    public float columnWidth = 4;

    public Paint textPaint;
    public Paint activePaint;
    public Paint passivePaint;
    public int activeColor = Color.BLACK;
    public int passiveColor = Color.LTGRAY;
    public int textColor = Color.BLACK;

    /**
     * A single shared instance lets removeCallbacks(blinkTask) cancel any pending post before a
     * new one is queued.
     */
    public final BlinkRunnable blinkTask = new BlinkRunnable();
    public GpsView self = this;

    public GpsView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.gpsview, 0, 0);
        String fontName = "";

        // getIndexCount and getIndex cover only the attributes actually given, so any attribute
        // not given keeps its field's declared default.
        int attrsCount = a.getIndexCount();
        for (int i = 0; i < attrsCount; i++)
        {
            int attr = a.getIndex(i);
            if (attr == R.styleable.gpsview_GpsView_FontType)
            {
                // If Typeface.create throws, the error is logged and typeface stays null, so
                // textPaint keeps its default face.
                fontName = a.getString(R.styleable.gpsview_GpsView_FontType);

                try
                {
                    typeface = Typeface.create(fontName, Typeface.NORMAL);
                } catch (Exception ex)
                {
                    Log.e("GpsView", "Could not get typeface: " + ex.getMessage());
                }
            }
            else if (attr == R.styleable.gpsview_GpsView_FontSize)
            {
                // The fallback 14 applies only when the given value can't be read as an integer;
                // when the attribute is missing, this branch never runs and the field stays 18.
                // The same holds for the fallbacks 48 and 3 below.
                textSize = a.getInteger(attr, 14);
            }
            else if (attr == R.styleable.gpsview_GpsView_ColumnMaxWidth)
            {
                columnWidth = a.getInteger(attr, 48);
            }
            else if (attr == R.styleable.gpsview_GpsView_GapWidth)
            {
                gapWidth = a.getInteger(attr, 3);
            }
            else if (attr == R.styleable.gpsview_GpsView_ActiveColor)
            {
                activeColor = a.getColor(attr, Color.BLACK);
            }
            else if (attr == R.styleable.gpsview_GpsView_PassiveColor)
            {
                passiveColor = a.getColor(attr, Color.LTGRAY);
            }
            else if (attr == R.styleable.gpsview_GpsView_TextColor)
            {
                textColor = a.getColor(attr, Color.BLACK);
            }
            else if (attr == R.styleable.gpsview_GpsView_Text_Good_GPS)
            {
                goodGpsText = a.getString(attr);
            }
            else if (attr == R.styleable.gpsview_GpsView_Text_Moderate_GPS)
            {
                moderateGpsText = a.getString(attr);
            }
            else if (attr == R.styleable.gpsview_GpsView_Text_Poor_GPS)
            {
                poorGpsText = a.getString(attr);
            }
            else if (attr == R.styleable.gpsview_GpsView_Text_Searching_GPS)
            {
                searchingGpsText = a.getString(attr);
            }
            else if (attr == R.styleable.gpsview_GpsView_Text_Off_GPS)
            {
                offGpsText = a.getString(attr);
            }
            else if (attr == R.styleable.gpsview_GpsView_Text_Inaccurate_GPS)
            {
                inaccurateGpsText = a.getString(attr);
            }
        }

        // recycle attributes
        a.recycle();

        // adjust values to screen density
        float density = context.getResources().getDisplayMetrics().density;

        // For example, at density 2.0 the defaults become strokeWidth 2 px, columnWidth 8 px and
        // gapWidth 4 px. strokeWidth has no attribute and always starts at 1.
        strokeWidth *= density;
        textSize *= density;

        gapWidth *= density;
        columnWidth *= density;

        // allocate text paint and set typeface
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        if (null != typeface)
        {
            textPaint.setTypeface(typeface);
        }
        textPaint.setColor(textColor);
        textPaint.setTextSize(textSize);

        // allocate column paints
        activePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Active columns are filled and outlined, while passive columns are outline only, both
        // with the same stroke width.
        activePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        activePaint.setColor(activeColor);
        activePaint.setStrokeWidth(strokeWidth);

        passivePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        passivePaint.setStyle(Paint.Style.STROKE);
        passivePaint.setColor(passiveColor);
        passivePaint.setStrokeWidth(strokeWidth);
    }

    @Override
    public final void onDraw(Canvas canvas)
    {
        // The box is the measured size, so onDraw depends on onMeasure having run.
        bounds.left = 0;
        bounds.right = getMeasuredWidth();
        bounds.top = 0;
        bounds.bottom = getMeasuredHeight();

        FontMetrics fontMetrics = textPaint.getFontMetrics();
        float textHalfSize = textPaint.getTextSize() / 2f;
        float textSize = textPaint.getTextSize();

        // This centres a band one text size high. For example, a height of 40 px with textSize 36
        // gives top 2; a view shorter than the text size clamps top to 0.
        int top = (int) (bounds.top + (bounds.height() - textSize) / 2f);
        if (top < 0)
        {
            top = 0;
        }

        indicatorBounds.top = top;
        indicatorBounds.bottom = indicatorBounds.top + textSize;
        indicatorBounds.left = bounds.left;
        // The indicator is three columns plus three gaps wide; with columns of 8 and gaps of 4
        // that is 36 px.
        indicatorBounds.right = indicatorBounds.left +
                3f * columnWidth + 3f * gapWidth;

        // The text starts half a text size past the indicator, and its baseline sits one descent
        // above the bottom, so descenders end at the view's bottom edge.
        if (null != statusText)
        {
            // draw text right of the indicator
            canvas.drawText(
                statusText,
                indicatorBounds.right + textHalfSize,
                bounds.bottom - Math.abs(fontMetrics.descent),
                textPaint
            );
        }

        // The first gap sits left of the left column, and there is none after the right one. With
        // columns of 8 and gaps of 4, the columns start at x = 4, 16 and 28, and the right column
        // ends at 36, which is indicatorBounds.right.
        float leftcolumn = indicatorBounds.left + gapWidth;
        float middlecolumn = leftcolumn + columnWidth + gapWidth;
        float rightcolumn = middlecolumn + columnWidth + gapWidth;
        // Heights are one, two and three thirds of the band over a shared base. With a band from 2
        // to 38, the tops are 26, 14 and 2.
        float leftcolumnTop = indicatorBounds.bottom - indicatorBounds.height() / 3f;
        float middlecolumnTop = indicatorBounds.bottom - indicatorBounds.height() * 2f / 3f;
        float rightcolumnTop = indicatorBounds.bottom - indicatorBounds.height();

        // draw indicator
        switch (gpsState)
        {
            // OFF outlines all three columns. Each searching frame fills exactly one column,
            // moving left to right.
            case GPS_STATE_OFF:
                // left column
                canvas.drawRect(
                    leftcolumn,
                    leftcolumnTop,
                    leftcolumn + columnWidth,
                    indicatorBounds.bottom,
                    passivePaint
                );

                // middle column
                canvas.drawRect(
                    middlecolumn,
                    middlecolumnTop,
                    middlecolumn + columnWidth,
                    indicatorBounds.bottom,
                    passivePaint
                );

                // right column
                canvas.drawRect(
                    rightcolumn,
                    rightcolumnTop,
                    rightcolumn + columnWidth,
                    indicatorBounds.bottom,
                    passivePaint
                );

                break;

            case GPS_STATE_SEARCHING_GPS:
                // left column
                canvas.drawRect(
                    leftcolumn,
                    leftcolumnTop,
                    leftcolumn + columnWidth,
                    indicatorBounds.bottom,
                    activePaint
                );

                // middle column
                canvas.drawRect(
                    middlecolumn,
                    middlecolumnTop,
                    middlecolumn + columnWidth,
                    indicatorBounds.bottom,
                    passivePaint
                );

                // right column
                canvas.drawRect(
                    rightcolumn,
                    rightcolumnTop,
                    rightcolumn + columnWidth,
                    indicatorBounds.bottom,
                    passivePaint
                );

                break;

            case GPS_STATE_SEARCHING_GPS_2:
                // left column
                canvas.drawRect(
                    leftcolumn,
                    leftcolumnTop,
                    leftcolumn + columnWidth,
                    indicatorBounds.bottom,
                    passivePaint
                );

                // middle column
                canvas.drawRect(
                    middlecolumn,
                    middlecolumnTop,
                    middlecolumn + columnWidth,
                    indicatorBounds.bottom,
                    activePaint
                );

                // right column
                canvas.drawRect(
                    rightcolumn,
                    rightcolumnTop,
                    rightcolumn + columnWidth,
                    indicatorBounds.bottom,
                    passivePaint
                );

                break;

            case GPS_STATE_SEARCHING_GPS_3:
                // left column
                canvas.drawRect(
                    leftcolumn,
                    leftcolumnTop,
                    leftcolumn + columnWidth,
                    indicatorBounds.bottom,
                    passivePaint
                );

                // middle column
                canvas.drawRect(
                    middlecolumn,
                    middlecolumnTop,
                    middlecolumn + columnWidth,
                    indicatorBounds.bottom,
                    passivePaint
                );

                // right column
                canvas.drawRect(
                    rightcolumn,
                    rightcolumnTop,
                    rightcolumn + columnWidth,
                    indicatorBounds.bottom,
                    activePaint
                );

                break;

            // The quality states fill from the left: poor fills one column, moderate two and good
            // all three.
            case GPS_STATE_POOR_GPS:
                canvas.drawRect(
                    leftcolumn,
                    leftcolumnTop,
                    leftcolumn + columnWidth,
                    indicatorBounds.bottom,
                    activePaint
                );

                // middle column
                canvas.drawRect(
                    middlecolumn,
                    middlecolumnTop,
                    middlecolumn + columnWidth,
                    indicatorBounds.bottom,
                    passivePaint
                );

                // right column
                canvas.drawRect(
                    rightcolumn,
                    rightcolumnTop,
                    rightcolumn + columnWidth,
                    indicatorBounds.bottom,
                    passivePaint
                );

                break;

            case GPS_STATE_MODERATE_GPS:
                // left column
                canvas.drawRect(
                    leftcolumn,
                    leftcolumnTop,
                    leftcolumn + columnWidth,
                    indicatorBounds.bottom,
                    activePaint
                );

                // middle column
                canvas.drawRect(
                    middlecolumn,
                    middlecolumnTop,
                    middlecolumn + columnWidth,
                    indicatorBounds.bottom,
                    activePaint
                );

                // right column
                canvas.drawRect(
                    rightcolumn,
                    rightcolumnTop,
                    rightcolumn + columnWidth,
                    indicatorBounds.bottom,
                    passivePaint
                );

                break;

            case GPS_STATE_GOOD_GPS:
                // left column
                canvas.drawRect(
                    leftcolumn,
                    leftcolumnTop,
                    leftcolumn + columnWidth,
                    indicatorBounds.bottom,
                    activePaint
                );

                // middle column
                canvas.drawRect(
                    middlecolumn,
                    middlecolumnTop,
                    middlecolumn + columnWidth,
                    indicatorBounds.bottom,
                    activePaint
                );

                // right column
                canvas.drawRect(
                    rightcolumn,
                    rightcolumnTop,
                    rightcolumn + columnWidth,
                    indicatorBounds.bottom,
                    activePaint
                );

                break;
        }
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // calculate size for already set values
        FontMetrics fontMetrics = textPaint.getFontMetrics();
        float textAscent = Math.abs(fontMetrics.ascent);
        float textDescent = Math.abs(fontMetrics.descent);
        float textHeight = textAscent + textDescent;
        float textWidth = null != statusText ? textPaint.measureText(statusText) : 0f;

        // For example, with text width 100, text size 36, columns 8 and gaps 4: 100 + 18 + 24 + 12
        // = 154 px.
        int measuredWidth = (int) (textWidth + textPaint.getTextSize() / 2f + 3f * columnWidth + 3f * gapWidth);
        // The height uses the font's ascent plus descent, not the text size that onDraw uses for
        // the indicator band.
        int measuredHeight = (int) textHeight;

        // restrict expected view size but never bigger
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);

        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // calculate width
        if (widthMode == MeasureSpec.EXACTLY)
        {
            // EXACTLY takes the parent's size and AT_MOST caps the desired size, while UNSPECIFIED
            // keeps the desired size unchanged.
            measuredWidth = widthSize;
        }
        else if (widthMode == MeasureSpec.AT_MOST)
        {
            measuredWidth = Math.min(measuredWidth, widthSize);
        }

        // calculate height
        if (heightMode == MeasureSpec.EXACTLY)
        {
            measuredHeight = heightSize;
        }
        else if (heightMode == MeasureSpec.AT_MOST)
        {
            measuredHeight = Math.min(measuredHeight, heightSize);
        }

        // set calculated values
        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        Handler handlerCurr = handler;
        // If blinking stayed true while the view was detached, the animation resumes here;
        // removing first leaves exactly one post queued.
        if (blinking && null != handlerCurr)
        {
            handlerCurr.removeCallbacks(blinkTask);
            handlerCurr.post(blinkTask);
        }
    }

    @Override
    protected void onDetachedFromWindow()
    {
        Handler handlerCurr = handler;
        if (null != handlerCurr)
        {
            // Only the queued frames are cancelled; blinking stays as it is, so reattaching
            // resumes the animation.
            handlerCurr.removeCallbacks(blinkTask);
        }
        super.onDetachedFromWindow();
    }

    public void setGpsStatus(int status)
    {
        // set indicator text and blinking state;
        // status codes: 0 off, 1 searching, 2 poor, 3 moderate, 4 good, 5 inaccurate
        switch (status)
        {
            // Each non-searching code clears blinking before invalidating. A frame already queued
            // then runs once more, skips the state step, redraws and does not post again. Codes
            // outside 0–5 change nothing.
            case 0:
                gpsState = GPS_STATE_OFF;
                statusText = offGpsText;

                blinking = false;
                invalidate();
                break;

            // gpsState is left as it was, and nothing is invalidated here, so the new text and
            // first frame appear on the first tick. A repeated call while blinking only replaces
            // the text, and with no handler nothing triggers a redraw.
            case 1:
                statusText = searchingGpsText;

                if (!blinking && null != handler)
                {
                    blinking = true;
                    handler.removeCallbacks(blinkTask);
                    handler.post(blinkTask);
                }
                break;

            case 2:
                gpsState = GPS_STATE_POOR_GPS;
                statusText = poorGpsText;

                blinking = false;
                invalidate();
                break;

            case 3:
                gpsState = GPS_STATE_MODERATE_GPS;
                statusText = moderateGpsText;

                blinking = false;
                invalidate();
                break;

            case 4:
                gpsState = GPS_STATE_GOOD_GPS;
                statusText = goodGpsText;

                blinking = false;
                invalidate();
                break;

            case 5:
                // Code 5 draws the same all-outline indicator as code 0 and differs only in its
                // text.
                gpsState = GPS_STATE_OFF;
                statusText = inaccurateGpsText;

                blinking = false;
                invalidate();
                break;
        }
    }
}
