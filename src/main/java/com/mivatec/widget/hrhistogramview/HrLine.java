/*
 * Draws one heart-rate zone row inside its own RectF bounds, which set() fixes and which also
 * scale the light text. Styling, zone limits, durations and column widths come in through the
 * package-private setters, and onDraw then paints the row relative to its top-left corner. The row
 * shows a header with the description on the left and the border range on the right. Below that, a
 * left percentage box shows the zone's share of the total duration, a bar scaled against the
 * largest duration follows it, and the formatted duration is right-aligned. measureValueWidth and
 * measurePercentageWidth report text widths that can feed setMaxBarWidth and setPercentageBarWith.
 */
package com.mivatec.widget.hrhistogramview;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;

/**
 * Holds and draws information about a certain heart rate value
 */
public class HrLine extends RectF {

	private RectF mBarBox = new RectF();
	private RectF mDurBox = new RectF();
	private RectF mPercBox = new RectF();

	private Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint mPercentagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint mLightTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint mBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	
	private float mLineWidth;
	
	private long mDuration;

	private long mMaxDuration;

	private long mTotalDuration;

	private String mDescription;

	private float mPercentageBarWidth;

	private float mMaxBarWidth;

	public int start;

	public int end;
	
	@Override
	public void set(float left, float top, float right, float bottom) {
		super.set(left, top, right, bottom);
		// Light text is 26% of the row height, so a 100px row gives 26px text; set() must run
		// before onDraw for the header to fit.
		mLightTextPaint.setTextSize(super.height() * .26f);
	}

	void setLineWidth(float lineWidth) {
		mLineWidth = lineWidth;
	}

	void setBarColor(int color) {
		mBarPaint.setColor(color);
	}

	void setTextSize(float textSize) {
		mTextPaint.setTextSize(textSize);
		mPercentagePaint.setTextSize(textSize);
	}

	void setTextColor(int color) {
		mTextPaint.setColor(color);
	}

	void setPercentageColor(int color) {
		mPercentagePaint.setColor(color);
	}

	void setTypeface(Typeface typeface) {
		if (typeface != null) {
			mTextPaint.setTypeface(typeface);
			mPercentagePaint.setTypeface(typeface);
		}
	}

	void setLightTextColor(int color) {
		mLightTextPaint.setColor(color);
	}

	void setLightTypeface(Typeface typeface) {
		if (typeface != null) {
			mLightTextPaint.setTypeface(typeface);
		}
	}

	void setDescription(String description) {
		mDescription = description;
	}

	void setUpperHrBorder(int upperHrLimit) {
		end = upperHrLimit;
	}

	void setLowerHrBorder(int lowerHrLimit) {
		start = lowerHrLimit;
	}

	void setDur(long duration) {
		this.mDuration = duration;
	}

	void setTot(long total) {
		this.mTotalDuration = total;
	}

	void setMax(long max) {
		this.mMaxDuration = max;
	}

	void onDraw(Canvas canvas) {
		canvas.save();

		// From here on every coordinate is relative to the row's top-left corner, and
		// canvas.restore() at the end undoes the shift.
		canvas.translate(left, top);
		
		// Reserves a header band two light-text sizes tall, so 26px text gives 52px, and the bars
		// and values start below it.
		final float topMargin = mLightTextPaint.getTextSize() * 2f;
		
		// Draw the target zone description text
		final float descriptionYPos = (mLightTextPaint.getTextSize() * 1.5f);
		canvas.drawText(mDescription, 0, descriptionYPos, mLightTextPaint);
		
		// Draw text that describes the borders of the target zone.
		String borderText;
		// A limit of zero or below counts as open-ended, so start 120 with end 0 gives "120 ...".
		if (start > 0 && end > 0) {
			borderText = start + "-" + end;
		} else if (start <= 0 && end > 0) {
			borderText = "... " + end;
		} else if (start > 0 &&  end <= 0) {
			borderText = start + " ...";
		} else {
			borderText = "";
		}
		
		float textPos = (mLightTextPaint.getTextSize() * 1.5f);
		float borderTextLength = mLightTextPaint.measureText(borderText);
		// Right-aligns the border text against the row width.
		float borderTextPos = super.width() - borderTextLength;
		
		canvas.drawText(borderText, borderTextPos, textPos, mLightTextPaint);
		
		
		// Grow bar with nr of seconds per hr zone
		mBarBox.bottom = super.height();
		mBarBox.top = topMargin;
		mBarBox.left = mPercentageBarWidth + mLineWidth;
		
		// The bar scales by duration over the maximum: with max bar 200, line width 4, and 30s of
		// a 60s maximum, the width is 98.
		double width = (mMaxBarWidth - mLineWidth) * ((double)mDuration / (double)mMaxDuration); 
		// Keeps at least 1px so a zone with zero duration still shows a sliver.
		mBarBox.right = mBarBox.left + Math.max((float)width, 1f);
		canvas.drawRect(mBarBox, mBarPaint);
		
		
		// Draw text values for seconds per hr zone
		String value = formatDuration(mDuration);
		// The box is exactly as wide as the text and hugs the right edge, so centring inside it
		// keeps the text flush right.
		mDurBox.left = super.width() - mTextPaint.measureText(value);
		mDurBox.right = super.width();
		mDurBox.top = topMargin;
		mDurBox.bottom = super.height();
				
		drawCenteredText(canvas, value, (int)mDurBox.centerX(), (int)mDurBox.centerY(), mTextPaint);


		// Draw bar for percentage seconds per HR range
		mPercBox.left = 0;
		mPercBox.right = mPercentageBarWidth ;
		mPercBox.top = topMargin;
		mPercBox.bottom = super.height();
		// Uses the same bar paint; the duration bar starts after this box plus a gap of one line
		// width.
		canvas.drawRect(mPercBox, mBarPaint);

		
		// Draw text value for seconds per HR range.
		drawCenteredText(canvas, formatPercentage(mTotalDuration, mDuration), (int)mPercBox.centerX(), (int)mPercBox.centerY(), mPercentagePaint);
		
		canvas.restore();
	}
	
	float measureValueWidth() {
		String value = formatDuration(mDuration);
		float textPadding = mTextPaint.getTextSize()/2f;
		// Adds half the text size as padding, so the value column is a little wider than its
		// digits.
		return mTextPaint.measureText(value) + textPadding;
	}

	float measurePercentageWidth() {
		// Measured with mTextPaint even though it is drawn with mPercentagePaint; setTextSize and
		// setTypeface give both the same size and face.
		String value = formatPercentage(mTotalDuration, mDuration);
		float textPadding = mTextPaint.getTextSize();
		return mTextPaint.measureText(value) + textPadding/2f;
	}

	void setPercentageBarWith(float percentageWidth) {
		mPercentageBarWidth = percentageWidth;		
	}
	
	void setMaxBarWidth(float width) {
		mMaxBarWidth = width;
	}

	private static void drawCenteredText(Canvas canvas, String text, float centerX, float centerY, Paint paint ) {
		Rect r = new Rect();
		paint.getTextBounds(text, 0, text.length(), r);
		// Subtracts the midpoint of the text bounds. Bounds top is negative above the baseline, so
		// top -20 and bottom 5 put the baseline at centerY + 7.5 and the glyphs sit vertically
		// centred.
		float x = centerX - (r.right + r.left)/2f;
		float y = centerY - (r.bottom + r.top)/2f;
		canvas.drawText(text, x, y, paint);
	}

	private static String formatDuration(long millis) {
		// For example, 3,725,000 ms splits into 1 h, 2 min and 5 s and prints "01:02:05"; hours
		// past 99 print more digits.
		int hrs = (int) (millis / (1000 * 60 * 60));
	    int mins = (int) ((millis % (1000*60*60)) / (1000*60));
	    int secs = (int) (((millis % (1000*60*60)) % (1000*60)) / 1000);

	    return String.format("%02d:%02d:%02d", hrs, mins, secs);	
	}

	private static String formatPercentage(long total, long value) {
		double percentage = 100 * (double)value / (double)total;
		// Rounds to a whole percent, so 1 of 3 gives 33.33, which prints "33%".
		percentage = Math.round(percentage);
		return String.format("%d%%", (int)percentage);
	}
	
}
