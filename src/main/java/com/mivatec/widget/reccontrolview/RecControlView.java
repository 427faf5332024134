/*
 * Draws a pill-shaped record control whose look follows an integer recording state, and routes
 * touches on it to a separate listener. The constructor reads colors, texts, font and size from
 * XML attributes, builds the paints and lock icons, and prepares a two-step animator set. Each
 * onDraw recomputes caps, segments, paths and label boxes from the current size and the lock
 * button's slideOffset, then picks fills and labels by recordingState. updateState is the single
 * place that stores a new state, notifies the callback and schedules a redraw; a main-thread
 * Runnable can move the stopping and paused drag states on to their follow-up states.
 */
package com.mivatec.widget.reccontrolview;

import com.mivatec.R;
import app.broadcast.SharedHelpers;

import app.widget.touch.RecControlTouchListener;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.BounceInterpolator;

import androidx.core.content.ContextCompat;

import animation.ForwardUpdateListener;
import animation.ReverseUpdateListener;

public class RecControlView extends View {
	/**
	 * State codes read by onDraw: 0 start, 1 locked drag neutral, 2 stopping, 3 resuming, 4 paused
	 * drag neutral; the initializing value -1 has no named constant.
	 */
	public static final int STATE_START;
	private static final int STATE_DRAG_NEUTRAL_INITIAL = 1, STATE_STOPPING = 2, STATE_RESUMING = 3, STATE_DRAG_NEUTRAL_PAUSED = 4;

	static {
		STATE_START = 0;
	}

	/**
	 * Notified through onUpdate by updateState on every state change; it may be null, and then
	 * updates only redraw.
	 */
	public RecordingCallback callback;

	/**
	 * The density
	 */
	public float density;

	/**
	 * The font size
	 */
	public float fontSize = 18;
	/**
	 * The button texts
	 */
	public String initializingText = "", startText = "", stopText = "", pauseText = "", resumeText = "";
	/**
	 * The button and text paints
	 */
	public Paint startPaint, lockPaint, pausePaint, resumePaint, stopPaint, lockBackgroundPaint, startTextPaint, stopTextPaint, pauseTextPaint, resumeTextPaint, inactiveTextPaint;
	/**
	 * Defaults are set in the constructor and can then be replaced by attributes; the paints and
	 * icon filters copy them once, so changing these fields afterwards does not recolor anything
	 * already built.
	 */
	public int startButtonColor, startButtonTextColor, stopButtonColor, stopButtonTextColor, pauseButtonColor, pauseButtonTextColor, resumeButtonColor, resumeButtonTextColor, lockButtonColor, lockIconColor, inactiveButtonColor, inactiveButtonTextColor;
	public Drawable lockClosedIcon, lockOpenIcon;
	/**
	 * Vertical slide of the lock button, scaled by an eighth of the view height
	 */
	public float slideOffset;
	public final RectF lockRect = new RectF();
	/**
	 * The vector paths, which round the borders.
	 */
	public final Path leftHalfPath = new Path(),
		rightHalfPath = new Path(),
		fullPillPath = new Path();
	/**
	 * Rects for the rounded caps, the segments and the labels
	 */
	public final RectF
		leftCapRect = new RectF(),
		rightCapRect = new RectF(),
		leftSegmentRect = new RectF(),
		rightSegmentRect = new RectF(),
		trackRect = new RectF(),
		startLabelRect = new RectF(),
		stopLabelRect = new RectF(),
		resumeLabelRect = new RectF();
	/**
	 * Animators for running the button
	 */
	public AnimatorSet animatorSet;
	/**
	 * The view context, used for gathering resources
	 */
	public Context context;
	/**
	 * Starts at -1, which onDraw renders as the grey initializing pill with initializingText.
	 */
	public int recordingState = -1;

	/**
	 * Bound to the main looper so a posted stateRunnable runs on the UI thread, where updateState
	 * and invalidate belong.
	 */
	public final Handler handler = new Handler(Looper.getMainLooper());
	public final DelayedStateRunnable stateRunnable = new DelayedStateRunnable();

	/**
	 * Advances only two states: paused drag neutral goes to resuming and stopping goes to locked
	 * drag neutral; in any other state a run does nothing.
	 */
	private class DelayedStateRunnable implements Runnable {
		@Override
		public void run() {
			if (recordingState == STATE_DRAG_NEUTRAL_PAUSED) {
				updateState(STATE_RESUMING);
			} else if (recordingState == STATE_STOPPING) {
				updateState(STATE_DRAG_NEUTRAL_INITIAL);
			}
		}
	}

	/**
	 * Outline rectangle is inset by an eighth of the height on all sides with a corner radius of
	 * half the full height; for 400 by 80 that gives (10, 10, 390, 70) with radius 40.
	 */
	public static final class RoundRectOutlineProvider extends ViewOutlineProvider {
		public final int width, height;
		public final float cornerInset;
		public final Rect clipRect = new Rect();

		public RoundRectOutlineProvider(int width, int height) {
			super();
			this.width = width;
			this.height = height;
			cornerInset = 0.125f * this.height;
		}

		@Override
		public final void getOutline(View view, Outline outline) {
			// Casting each inset to int truncates, so an inset of 10.9 becomes 10 on every side.
			final int left = (int) cornerInset;
			final int right = width - (int) cornerInset;
			final int top = (int) cornerInset;
			final int bottom = height - (int) cornerInset;

			// clipRect is reused on each call and its fields are set directly, so no Rect is
			// allocated per outline query.
			clipRect.left = left;
			clipRect.right = right;
			clipRect.top = top;
			clipRect.bottom = bottom;

			final float cornerRadius = height / 2f;
			outline.setRoundRect(clipRect, cornerRadius);
		}
	}

	public RecControlView(final Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		this.density = context.getResources().getDisplayMetrics().density;

		startButtonColor = Color.GREEN;
		startButtonTextColor = Color.BLACK;

		stopButtonColor = Color.RED;
		stopButtonTextColor = Color.BLACK;

		pauseButtonColor = Color.YELLOW;
		pauseButtonTextColor = Color.BLACK;

		resumeButtonColor = Color.GREEN;
		resumeButtonTextColor = Color.BLACK;

		lockButtonColor = Color.BLUE;
		lockIconColor = Color.WHITE;

		inactiveButtonColor = Color.LTGRAY;
		inactiveButtonTextColor = Color.GRAY;

		// Attributes are looped over by present index, so any attribute absent from XML keeps the
		// default assigned above.
		TypedArray a =  context.obtainStyledAttributes(attrs, R.styleable.RecControlView, 0, 0);
		int n = a.getIndexCount();
		Typeface typeface = null;
		for (int i = 0; i < n; ++i) {
			final int attr = a.getIndex(i);

			if (attr == R.styleable.RecControlView_RecControlView_FontType) {
				final String fontPath = a.getString(attr);
				try {
					// If creation throws, typeface stays null and the text paints later receive
					// null, which leaves them on the default typeface.
					typeface = Typeface.create(fontPath, Typeface.NORMAL);
				} catch (final Exception ee) {
					// Do not apply the font
				}
			} else if (attr == R.styleable.RecControlView_RecControlView_FontSize) {
				// The 14dp fallback applies only when the attribute is present but cannot resolve;
				// with no attribute fontSize stays 18 raw pixels.
				fontSize = a.getDimension(attr, 14 * this.density);
			} else if (attr == R.styleable.RecControlView_RecControlView_Text_Initializing) {
				this.initializingText = a.getString(attr);
			} else if (attr == R.styleable.RecControlView_RecControlView_Text_Start) {
				this.startText = a.getString(attr);
			} else if (attr == R.styleable.RecControlView_RecControlView_Text_Stop) {
				this.stopText = a.getString(attr);
			} else if (attr == R.styleable.RecControlView_RecControlView_Text_Pause) {
				this.pauseText = a.getString(attr);
			} else if (attr == R.styleable.RecControlView_RecControlView_Text_Resume) {
				this.resumeText = a.getString(attr);
			} else if (attr == R.styleable.RecControlView_RecControlView_ColorStartButton) {
				this.startButtonColor = a.getColor(attr, Color.GREEN);
			} else if (attr == R.styleable.RecControlView_RecControlView_ColorStartButtonText) {
				this.startButtonTextColor = a.getColor(attr, Color.BLACK);
			} else if (attr == R.styleable.RecControlView_RecControlView_ColorStopButton) {
				this.stopButtonColor = a.getColor(attr, Color.RED);
			} else if (attr == R.styleable.RecControlView_RecControlView_ColorStopButtonText) {
				this.stopButtonTextColor = a.getColor(attr, Color.BLACK);
			} else if (attr == R.styleable.RecControlView_RecControlView_ColorPauseButton) {
				this.pauseButtonColor = a.getColor(attr, Color.YELLOW);
			} else if (attr == R.styleable.RecControlView_RecControlView_ColorPauseButtonText) {
				this.pauseButtonTextColor = a.getColor(attr, Color.BLACK);
			} else if (attr == R.styleable.RecControlView_RecControlView_ColorResumeButton) {
				this.resumeButtonColor = a.getColor(attr, Color.GREEN);
			} else if (attr == R.styleable.RecControlView_RecControlView_ColorResumeButtonText) {
				this.resumeButtonTextColor = a.getColor(attr, Color.BLACK);
			} else if (attr == R.styleable.RecControlView_RecControlView_ColorLockButton) {
				this.lockButtonColor = a.getColor(attr, Color.BLUE);
			} else if (attr == R.styleable.RecControlView_RecControlView_ColorLockButtonIcon) {
				this.lockIconColor = a.getColor(attr, Color.WHITE);
			} else if (attr == R.styleable.RecControlView_RecControlView_ColorInactiveButton) {
				this.inactiveButtonColor = a.getColor(attr, Color.LTGRAY);
			} else if (attr == R.styleable.RecControlView_RecControlView_ColorInactiveButtonText) {
				this.inactiveButtonTextColor = a.getColor(attr, Color.GRAY);
			}
		}
		a.recycle();

		// >> Initialize the paints

		startPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		startPaint.setStyle(Paint.Style.FILL);
		// The paint this call returns becomes the label paint and is restyled, recolored with the
		// text color and sized, so its fill color comes only from the line setting the text color.
		startTextPaint = SharedHelpers.setColorAndNewPaint(startPaint, startButtonColor, Paint.ANTI_ALIAS_FLAG);
		startTextPaint.setStyle(Paint.Style.FILL);
		startTextPaint.setColor(startButtonTextColor);
		startTextPaint.setTextSize(fontSize);

		stopPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		stopPaint.setStyle(Paint.Style.FILL);
		stopTextPaint = SharedHelpers.setColorAndNewPaint(stopPaint, stopButtonColor, Paint.ANTI_ALIAS_FLAG);
		stopTextPaint.setStyle(Paint.Style.FILL);
		stopTextPaint.setColor(stopButtonTextColor);
		stopTextPaint.setTextSize(fontSize);

		pausePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		pausePaint.setStyle(Paint.Style.FILL);
		pauseTextPaint = SharedHelpers.setColorAndNewPaint(pausePaint, pauseButtonColor, Paint.ANTI_ALIAS_FLAG);
		pauseTextPaint.setStyle(Paint.Style.FILL);
		pauseTextPaint.setColor(pauseButtonTextColor);
		pauseTextPaint.setTextSize(fontSize);

		resumePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		resumePaint.setStyle(Paint.Style.FILL);
		resumeTextPaint = SharedHelpers.setColorAndNewPaint(resumePaint, resumeButtonColor, Paint.ANTI_ALIAS_FLAG);
		resumeTextPaint.setStyle(Paint.Style.FILL);
		resumeTextPaint.setColor(resumeButtonTextColor);
		resumeTextPaint.setTextSize(fontSize);

		lockBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		lockBackgroundPaint.setStyle(Paint.Style.FILL);
		lockPaint = SharedHelpers.setColorAndNewPaint(lockBackgroundPaint, lockButtonColor, Paint.ANTI_ALIAS_FLAG);
		lockPaint.setStyle(Paint.Style.FILL);

		// The inactive label paint is derived from lockPaint and then given the inactive text
		// color; inactiveButtonColor has no other use in this class.
		inactiveTextPaint = SharedHelpers.setColorAndNewPaint(lockPaint, inactiveButtonColor, Paint.ANTI_ALIAS_FLAG);
		inactiveTextPaint.setStyle(Paint.Style.FILL);
		inactiveTextPaint.setColor(inactiveButtonTextColor);
		inactiveTextPaint.setTextSize(fontSize);

		// Typeface is applied after all text paints exist so one null-or-font value serves every
		// label.
		startTextPaint.setTypeface(typeface);
		stopTextPaint.setTypeface(typeface);
		pauseTextPaint.setTypeface(typeface);
		resumeTextPaint.setTypeface(typeface);
		inactiveTextPaint.setTypeface(typeface);

		// << Initialize the paints

		//
		// >> Assign icons

		this.lockClosedIcon = ContextCompat.getDrawable(this.context, R.drawable.ic_rec_lock_closed_wh);
		// The tint is applied only when the drawable loaded; onDraw later calls setBounds and draw
		// on both icons without this check.
		if (this.lockClosedIcon != null) {
			this.lockClosedIcon.setColorFilter(this.lockIconColor, PorterDuff.Mode.SRC_ATOP);
		}

		this.lockOpenIcon = ContextCompat.getDrawable(this.context, R.drawable.ic_rec_lock_open_wh);
		if (this.lockOpenIcon != null) {
			this.lockOpenIcon.setColorFilter(this.lockIconColor, PorterDuff.Mode.SRC_ATOP);
		}

		// << Assign icons
		//

		setOnTouchListener(new RecControlTouchListener(this));

		//
		// >> Animations

		final ValueAnimator valueAnimator0 = ValueAnimator.ofFloat(0, 1);
		// First step animates 0 to 1 over 80 ms with ease-in-out; the second runs 1 to 0 over 200
		// ms with a bounce, and before() makes it start only after the first ends.
		valueAnimator0.setDuration(80);
		valueAnimator0.setInterpolator(new AccelerateDecelerateInterpolator());
		valueAnimator0.addUpdateListener(new ForwardUpdateListener(this, 1));
		final ValueAnimator valueAnimator1 = ValueAnimator.ofFloat(1, 0);
		valueAnimator1.setDuration(200);
		valueAnimator1.setInterpolator(new BounceInterpolator());
		valueAnimator1.addUpdateListener(new ReverseUpdateListener(this, 1));
		final AnimatorSet animatorSet0 = new AnimatorSet();
		animatorSet0.play(valueAnimator0).before(valueAnimator1);
		// The set is only built and stored here; nothing in this class starts it.
		this.animatorSet = animatorSet0;

		// << Animations
		//

		this.invalidate();
	}

	/**
	 * Helper method used for ellipsizing a String and draw it into View.
	 * @param canvas The canvas on that the String gets drawn
	 * @param s The original String
	 * @param rect The bounds of the View the String gets drawn into
	 * @param textPaint The Paint of the Text
	 */
	public static void drawEllipsizedText(final Canvas canvas, final String s, final RectF rect, final Paint textPaint) {
		// Fits text into the rect width by trimming characters until the prefix plus "..." fits,
		// then centers it both ways; for a 100 px rect, a 130 px string and a 12 px ellipsis it
		// drops characters until the prefix is at most 88 px.
		final float width = rect.width();
		final String ellipsize = "...";
		final float ellipsizeWidth = textPaint.measureText(ellipsize);

		int count = s.length();
		float textWidth = textPaint.measureText(s, 0, count);
		String text = s;
		if (textWidth > width) {
			// Each pass remeasures the shorter prefix; if even one character does not fit, count
			// reaches 0 and only "..." is drawn.
			for (; textWidth + ellipsizeWidth > width && count > 0; --count, textWidth = textPaint.measureText(s, 0, count)) {
			}
			text = s.substring(0, count) + ellipsize;
		}

		// Centering below assumes left alignment, so this overrides whatever alignment the shared
		// paint had and leaves it set to LEFT.
		textPaint.setTextAlign(Paint.Align.LEFT);

		final float xPos = rect.left + (rect.width() - textPaint.measureText(text)) / 2;
		// Ascent is negative, so subtracting half of descent plus ascent moves the baseline down
		// to put the glyphs' vertical middle on the rect's middle.
		final float yPos = rect.top + rect.height() / 2 - (textPaint.descent() + textPaint.ascent()) / 2;
		canvas.drawText(text, xPos, yPos, textPaint);
	}

	/**
	 * A setter method for the recording state
	 * @param state The new state to which the button should change
	 */
	public void setRecordingState(int state) {
		updateState(state);
	}

	public final void updateState(final int state) {
		recordingState = state;
		if (callback != null) {
			callback.onUpdate();
		}
		invalidate();
	}

	@Override
	public final void onDraw(final Canvas canvas) {
		super.onDraw(canvas);

		// Get the size for the drawing
		final int width = getWidth();
		final int height = getHeight();
		// All geometry scales with height; for 400 by 80 the border is 10, the button spans 10 to
		// 70 (60 high), its caps have radius 30, straight edges run from 40 to 360 and the lock
		// column from 170 to 230.
		final float borderSize = height * 0.125f;
		final float textInset = 0.1f * height;

		final float centerX = width / 2.0f;
		final float centerY = height / 2.0f;

		// Define the top and the bottom border (inset) helper variables
		final float top = borderSize;
		final float bottom = height - borderSize;

		final float btnHeight = bottom - top;
		final float strokeOffset = btnHeight / 2.0f;

		final float left = borderSize + strokeOffset;
		final float rightEdge = width - borderSize;
		final float right = rightEdge - strokeOffset;

		// slideOffset is a fraction of an eighth of the height, so a value of 1 at height 80
		// raises the lock box and its icon by 10 px.
		final float slideOffset2 = slideOffset * 0.125f * height;

		final float centerX1 = centerX - strokeOffset;
		final float centerX0 = strokeOffset + centerX;

		// Set up the offsets
		lockRect.top = top - slideOffset2;
		lockRect.bottom = bottom - slideOffset2;
		lockRect.left = centerX1;
		lockRect.right = centerX0;

		leftCapRect.top = top;
		leftCapRect.bottom = bottom;
		leftCapRect.left = borderSize;
		leftCapRect.right = borderSize + btnHeight;

		rightCapRect.top = top;
		rightCapRect.bottom = bottom;
		rightCapRect.left = rightEdge - btnHeight;
		rightCapRect.right = rightEdge;

		leftSegmentRect.top = top;
		leftSegmentRect.bottom = bottom;
		leftSegmentRect.left = borderSize;
		leftSegmentRect.right = centerX1;

		rightSegmentRect.top = top;
		rightSegmentRect.bottom = bottom;
		rightSegmentRect.left = centerX0;
		rightSegmentRect.right = rightEdge;

		trackRect.top = top;
		trackRect.bottom = bottom;
		trackRect.left = borderSize;
		trackRect.right = rightEdge;

		// calculate the rects for drawing the text
		final float topTextView = top + textInset;
		final float aheight = bottom - textInset;
		// With the example size the labels get (40, 18, 360, 62) for start, (40, 18, 162, 62) left
		// of the lock and (238, 18, 360, 62) right of it, each inset by a tenth of the height.
		startLabelRect.set(left, topTextView, right, aheight);
		stopLabelRect.set(left, topTextView, centerX1 - textInset, aheight);
		resumeLabelRect.set(centerX0 + textInset, topTextView, right, aheight);

		// Define the paths
		leftHalfPath.reset();
		rightHalfPath.reset();
		fullPillPath.reset();

		leftHalfPath.moveTo(left, top);
		leftHalfPath.lineTo(centerX, top);
		leftHalfPath.lineTo(centerX, bottom);
		leftHalfPath.lineTo(left, bottom);
		// The arc starts at the bottom of the left cap and sweeps 180 degrees clockwise through
		// its leftmost point to the top, closing the half back to its start.
		leftHalfPath.arcTo(leftCapRect, 90, 180);
		leftHalfPath.close();

		rightHalfPath.moveTo(right, top);
		// This arc runs from the top of the right cap through its rightmost point to the bottom,
		// where the outline then heads left to the center.
		rightHalfPath.arcTo(rightCapRect, -90, 180);
		rightHalfPath.lineTo(centerX, bottom);
		rightHalfPath.lineTo(centerX, top);
		rightHalfPath.lineTo(right, top);
		rightHalfPath.close();

		// The full pill joins both caps with straight top and bottom edges and is used for the
		// initializing and start states.
		fullPillPath.moveTo(right, top);
		fullPillPath.arcTo(rightCapRect, -90, 180);
		fullPillPath.lineTo(left, bottom);
		fullPillPath.arcTo(leftCapRect, 90, 180);
		fullPillPath.lineTo(right, top);
		fullPillPath.close();

		////// ... initializing ...
		if (recordingState == -1) {
			// Initializing shows the full pill in lockPaint with initializingText in inactive
			// colors, with no lock box.
			canvas.drawPath(fullPillPath, lockPaint);
			final String spauseText = initializingText;
			drawEllipsizedText(canvas, spauseText, startLabelRect, inactiveTextPaint);
		}

		////// ... the button is locked ...
		else if (recordingState == STATE_DRAG_NEUTRAL_INITIAL) {
			canvas.drawPath(leftHalfPath, lockPaint);
			canvas.drawPath(rightHalfPath, lockPaint);

			// The lock box corners are 16dp while the icon is a 24dp square centered on the view
			// and shifted up with the box.
			float cornerRadius = 16 * density;
			canvas.drawRoundRect(lockRect, cornerRadius, cornerRadius, lockBackgroundPaint);
			lockClosedIcon.setBounds((int) (centerX - 12 * density), (int) (centerY - 12 * density - slideOffset2), (int) (centerX + 12 * density), (int) (centerY + 12 * density - slideOffset2));
			lockClosedIcon.draw(canvas);

			// In the locked states 1 and 3 both halves use lockPaint and the labels use inactive
			// colors; only state 1 shows pauseText and state 3 resumeText.
			drawEllipsizedText(canvas, stopText, stopLabelRect, inactiveTextPaint);
			drawEllipsizedText(canvas, pauseText, resumeLabelRect, inactiveTextPaint);

		} else if (recordingState == STATE_STOPPING) {
			// Stopping colors the left half with the stop color and the right with the pause
			// color, shows the open lock and uses active label paints.
			canvas.drawPath(leftHalfPath, stopPaint);
			canvas.drawPath(rightHalfPath, pausePaint);

			float cornerRadius = 16 * density;
			canvas.drawRoundRect(lockRect, cornerRadius, cornerRadius, lockBackgroundPaint);
			lockOpenIcon.setBounds((int) (centerX - 12 * density), (int) (centerY - 12 * density - slideOffset2), (int) (centerX + 12 * density), (int) (centerY + 12 * density - slideOffset2));
			lockOpenIcon.draw(canvas);

			drawEllipsizedText(canvas, stopText, stopLabelRect, stopTextPaint);
			drawEllipsizedText(canvas, pauseText, resumeLabelRect, pauseTextPaint);
		} else if (recordingState == STATE_START) {
			// The start state is a single full pill with the start label centered across the whole
			// straight section.
			canvas.drawPath(fullPillPath, startPaint);

			drawEllipsizedText(canvas, startText, startLabelRect, startTextPaint);
		} else if (recordingState == STATE_RESUMING) {
			canvas.drawPath(leftHalfPath, lockPaint);
			canvas.drawPath(rightHalfPath, lockPaint);

			float cornerRadius = 16 * density;
			canvas.drawRoundRect(lockRect, cornerRadius, cornerRadius, lockBackgroundPaint);
			lockClosedIcon.setBounds((int) (centerX - 12 * density), (int) (centerY - 12 * density - slideOffset2), (int) (centerX + 12 * density), (int) (centerY + 12 * density - slideOffset2));
			lockClosedIcon.draw(canvas);

			drawEllipsizedText(canvas, stopText, stopLabelRect, inactiveTextPaint);
			drawEllipsizedText(canvas, resumeText, resumeLabelRect, inactiveTextPaint);
		} else if (recordingState == STATE_DRAG_NEUTRAL_PAUSED) {
			// Paused drag neutral mirrors stopping but fills the right half and its label with the
			// resume colors.
			canvas.drawPath(leftHalfPath, stopPaint);
			canvas.drawPath(rightHalfPath, resumePaint);

			float cornerRadius = 16 * density;
			canvas.drawRoundRect(lockRect, cornerRadius, cornerRadius, lockBackgroundPaint);
			lockOpenIcon.setBounds((int) (centerX - 12 * density), (int) (centerY - 12 * density - slideOffset2), (int) (centerX + 12 * density), (int) (centerY + 12 * density - slideOffset2));
			lockOpenIcon.draw(canvas);

			drawEllipsizedText(canvas, stopText, stopLabelRect, stopTextPaint);
			drawEllipsizedText(canvas, resumeText, resumeLabelRect, resumeTextPaint);
		}
	}

	@Override
	public final void onSizeChanged(int w, int h, int oldw, int oldh) {
		// A new provider is set for each size, since it keeps the width and height it was built
		// with.
		setOutlineProvider(new RoundRectOutlineProvider(w, h));
	}

	@Override
	public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Desired width is only the suggested minimum plus horizontal padding, so the width spec
		// normally decides it.
		final int minimumWidth = getSuggestedMinimumWidth() + getPaddingLeft() + getPaddingRight();
		final int width = resolveSizeAndState(minimumWidth, widthMeasureSpec, 1);
		// getSize strips the state bits from the resolved width; the desired height is that width
		// minus vertical padding, so an exact 400 px width with no padding asks for 400 px, which
		// an exact height of 80 then overrides.
		final int minimumHeight = MeasureSpec.getSize(width) - getPaddingBottom() - getPaddingTop();
		final int height = resolveSizeAndState(minimumHeight, heightMeasureSpec, 1);
		setMeasuredDimension(width, height);
	}

	public int getRecordingState() {
		return recordingState;
	}

	public void setCallback(final RecordingCallback n) {
		callback = n;
	}

	public interface RecordingCallback {
		/**
		 * Not called from this class; updateState only invokes onUpdate.
		 */
		void onStateChange(final int state);

		void onUpdate();
	}
}
