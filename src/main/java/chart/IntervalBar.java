/*
 * Draws one labelled progress bar; the object's own rect gives the bar's position and size. A
 * caller sets the geometry with `set`, which also sizes the label text, then fills the public
 * fields (label, range, `elapsed`, `total`, `scale`, widths, radius) and the colours before
 * calling `drawSegment`. The top line holds the label on the left and a range string on the right.
 * Below it are a left cap showing the percentage, a fill bar whose length grows with
 * elapsed/scale, and the elapsed time at the right edge. The rects and paths are fields that are
 * rewritten on every draw. `getPercentWidth` and `getTimeWidth` report how wide the texts will be.
 */
package chart;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;

public final class IntervalBar extends RectF {

	public float labelSpacing;
	public float leftPadding;

	public String label;
	
	public int rangeStart;
	public int rangeEnd;

	public long total;
	public long elapsed;
	public long scale;
	
	public float trackWidth;
	
	public float cornerRadius;

    public final RectF fillRect = new RectF();
    public final RectF timeTextRect = new RectF();
    public final RectF percentRect = new RectF();
    public final RectF topArcRect = new RectF();
    public final RectF bottomArcRect = new RectF();
    public final RectF topRightArc = new RectF();
    public final RectF bottomRightArc = new RectF();
    public final Path leftPath = new Path();
    public final Path rightPath = new Path();
    public final Paint timePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint percentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint labelPaint;
    public final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    
    // To switch to rounded corners just switch this boolean
	public static final Boolean useRoundedCorners = true;

    public void setTimeTextSize(float size) {
        timePaint.setTextSize(size);
        percentPaint.setTextSize(size);
    }
    
    public void setTimeColor(int color) {
        timePaint.setColor(color);
    }

    public void setPercentColor(int color) {
        percentPaint.setColor(color);
    }
    
    public void setLabelColor(int color) {
        labelPaint.setColor(color);
    }

    public void setFillColor(int color) {
        fillPaint.setColor(color);
    }
    
	public void setLabelTypeface(Typeface typeface) {
		if (typeface != null) {
			labelPaint.setTypeface(typeface);
		}
	}
    
	public void setTimeTypeface(Typeface typeface) {
		if (typeface != null) {
			timePaint.setTypeface(typeface);
			percentPaint.setTypeface(typeface);
		}
	}
	
	public IntervalBar () {
		
		labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }
	
	@Override
	public void set(float left, float top, float right, float bottom) {
		super.set(left, top, right, bottom);
		// Label text is 26% of the height: a height of 100 gives size 26, a label baseline at 39
		// and the bar top at 52.
		labelPaint.setTextSize (height() * 0.26F);
	}
	
	public void drawSegment(Canvas canvas) {
		
    	// Now that we know how big the bar is, move the canvas
        // to the correct position and draw the bar
        canvas.save();
        // After the translate, all drawing uses coordinates relative to the bar's own top-left;
        // the matching restore at the end undoes it.
        canvas.translate(left, top);
        
        // the bar itself starts below the label line
        float barTop = labelPaint.getTextSize() * 2.0F;

    	// Draw label on first line
    	float verticalPosition = labelPaint.getTextSize() * 1.5F;

        canvas.drawText (label, 0.0F, verticalPosition, labelPaint);
        
        // Draw the range values at the right end of the label line
        
        String rangeString = "";
        
        // Range values 10 and 20 give "10-20"; 0 and 20 give "... 20"; 10 and 0 give "10 ..."; if
        // both are ≤ 0 the string stays empty.
        if (rangeStart > 0 && rangeEnd > 0) {
        	rangeString = rangeStart + "-" + rangeEnd;
        }
        else if (rangeStart <= 0 && rangeEnd > 0) {
        	rangeString = "... " + rangeEnd;
        }
        else if (rangeStart > 0 && rangeEnd <= 0) {
        	rangeString = this.rangeStart + " ...";
        }
        
        float labelStringWidth =	labelPaint.measureText(rangeString);

        float x = width() - labelStringWidth;
        
        verticalPosition = labelPaint.getTextSize() * 1.5F;

        canvas.drawText (rangeString, x, verticalPosition, labelPaint);
        
        // `progressRight` is used only by the square-corner branch. For example, `elapsed` 30,
        // `scale` 60, `trackWidth` 200 and `labelSpacing` 20 give 90. `scale` must be nonzero for
        // a finite length.
        float progressRight = (float) ( (double)elapsed * (trackWidth - labelSpacing) / (double)scale);
        
        if (useRoundedCorners) {
        
            float top = barTop;

            float bottom = height();

            float left1 = leftPadding + labelSpacing;

            // `Math.max` keeps the variable part from going negative, so the bar is always at
            // least `labelSpacing` + `cornerRadius` wide past `left1`. With `elapsed` 30, `scale`
            // 60, `trackWidth` 200, `labelSpacing` 10, `cornerRadius` 5 and `leftPadding` 40: 145
            // × 0.5 = 72.5, plus 50 + 10 + 5, gives a right edge at 137.5.
            float right = Math.max((float)( (double)elapsed * (trackWidth - labelSpacing - cornerRadius - leftPadding) / (double)scale), 0.0F) + (left1 + labelSpacing + cornerRadius);

            // Each arc sits in a square 2 × `cornerRadius` wide tucked into a right-hand corner of
            // the bar.
            topRightArc.top = top;
            topRightArc.bottom = top + 2F * cornerRadius;
            topRightArc.right = right;
            topRightArc.left = right - 2F * cornerRadius;
            bottomRightArc.top = bottom - 2F * cornerRadius;
            bottomRightArc.bottom = bottom;
            bottomRightArc.right = right;
            bottomRightArc.left = right - 2F * cornerRadius;
            rightPath.reset();

            // The outline runs along the top, round the top-right arc (start −90°, sweep 90°),
            // down the right side, round the bottom-right arc (start 0°, sweep 90°), then back
            // along the bottom. The left side stays square.
            rightPath.moveTo(left1, top);
            rightPath.lineTo(right - cornerRadius, top);
            rightPath.arcTo(topRightArc, -90F, 90F);
            rightPath.lineTo(right, bottom - cornerRadius);
            rightPath.arcTo(bottomRightArc, 0.0F, 90F);
            rightPath.lineTo(left1, bottom);
            rightPath.lineTo(left1, top);
            rightPath.close();
            
        	canvas.drawPath(rightPath, fillPaint);
        }
        else {
        	fillRect.top = barTop;
	        fillRect.bottom = height();
	        fillRect.left = leftPadding + labelSpacing;
	        // The fill is kept at least 1 pixel wide even when `elapsed` is 0.
	        fillRect.right = Math.max(progressRight, 1.0F);
	        canvas.drawRect(fillRect, fillPaint);
        }
        
        String timeString = formatDuration(elapsed);
        float timeTextWidth = timePaint.measureText(timeString);
        
        x = width() - timeTextWidth;
        
        // The time text is centred in a box that ends at the right edge and is exactly as wide as
        // the text, so it sits flush right over the bar's height.
        timeTextRect.left = x;
        timeTextRect.right = width();
        timeTextRect.top = barTop;
        timeTextRect.bottom = height();
        
        drawCenteredText(canvas, timeString, (int)timeTextRect.centerX(), (int)timeTextRect.centerY(), timePaint);

        
        // The percent cap spans 0 to `leftPadding`. The fill starts at `leftPadding` +
        // `labelSpacing`, which leaves a gap between the two.
        percentRect.left = 0F;
        percentRect.right = leftPadding;
        percentRect.top = barTop;
        percentRect.bottom = height();

        if (useRoundedCorners) {
        	float left = leftPadding;
            float top = barTop;
            float bottom = height();
            
            topArcRect.top = top;
            topArcRect.bottom = top + 2F * cornerRadius;
            topArcRect.left = 0.0F;
            topArcRect.right = (0.0F + 2F * cornerRadius);
            bottomArcRect.top = bottom - 2F * cornerRadius;
            bottomArcRect.bottom = bottom;
            bottomArcRect.left = 0.0F;
            bottomArcRect.right = (0.0F + 2F * cornerRadius);
            leftPath.reset();
            // This mirrors the fill path: the left corners are rounded and the edge at
            // `leftPadding` stays straight.
            leftPath.moveTo(left, top);
            leftPath.lineTo(left, bottom);
            leftPath.lineTo(cornerRadius + 0.0F, bottom);
            leftPath.arcTo(bottomArcRect, 90F, 90F);
            leftPath.lineTo(0.0F, cornerRadius + top);
            leftPath.arcTo(topArcRect, 180F, 90F);
            leftPath.lineTo(left, top);
        	
        	// Draw background
            canvas.drawPath(leftPath, fillPaint);
            
            // `total` must be nonzero for a meaningful percentage.
            drawCenteredText(canvas, formatPercent(total, elapsed), (int)percentRect.centerX(), (int)percentRect.centerY(), percentPaint);
        }
        else {
        	
        	// Draw background
            canvas.drawRect(percentRect, fillPaint);
            
            drawCenteredText(canvas, formatPercent(total, elapsed), (int)percentRect.centerX(), (int)percentRect.centerY(), percentPaint);
        }
        
        // Restore original canvas Matrix
        canvas.restore();    
        
    }
	public static void drawCenteredText(Canvas canvas, String text, float x, float y, Paint paint) {

    	Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        // Offsetting by the centre of the glyph bounds centres the visible text on (x, y) rather
        // than its baseline. Bounds with top −20 and bottom 0 put the baseline at y + 10.
        canvas.drawText(text, x - (bounds.right + bounds.left) / 2.0F, y - (bounds.bottom + bounds.top) / 2.0F, paint);

    }

	public float getPercentWidth() {
        String s = IntervalBar.formatPercent(total, elapsed);

        // Both widths are measured with `timePaint` and padded by half its text size.
        return timePaint.getTextSize() / 2.0F + timePaint.measureText(s);
    }

	public float getTimeWidth() {
        String s = IntervalBar.formatDuration(elapsed);

        return timePaint.getTextSize() / 2.0F + timePaint.measureText(s);
    }
	
    /**
     * Example: 3,725,000 ms gives 1 h, 125,000 ms left gives 2 min, and 5,000 ms left gives 5 s,
     * so "01:02:05". Hours are not wrapped at 24.
     */
    public static String formatDuration(long millis) {
    	
    	Integer millis_hours = (int)(millis / 3600000);
	    Integer duration_minutes = (int)((millis % 3600000) / 60000);
	    Integer duration_seconds = (int)(((millis % 3600000) %(1000*60)) / 1000);
	    
        return String.format("%02d:%02d:%02d", millis_hours, duration_minutes, duration_seconds);
        
    }

    public static String formatPercent(long total, long elapsed) {
        // The percentage is rounded to the nearest whole number: `elapsed` 1 of `total` 3 gives
        // 33.33, shown as "33%".
        return String.format("%d%%", (int) Math.round(elapsed * 100D / total));
    }



}
