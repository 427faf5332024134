/*
 * Draws a horizontal strip of timed interval blocks or, in a second mode, a single bar filled to a
 * fraction. The constructor reads color and line-width attributes from XML, scales the size fields
 * by screen density and builds one Paint per drawing role; onDraw only reads these fields and
 * never changes them. In mode 0 each entry's width is its share of the summed durations, and the
 * entry whose 1-based position equals activeIntervalNumber is drawn last as a larger marker over
 * its neighbours. Callers fill the public intervals list and call the setters, and the view shows
 * the new state on its next draw.
 */
package com.mivatec.widget.goalview;

import app.broadcast.SharedHelpers;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.mivatec.goalview.R;

import java.util.ArrayList;

/**
 * Custom View whose whole look depends on public mutable fields, so any of them can be changed
 * from outside between draws; none of the setters below call invalidate, so a redraw must be
 * requested separately.
 */
public class GoalView extends View
{
   /**
    * Paints are built once in the constructor from the color fields below and only read in onDraw;
    * changing a color field after construction does not affect them.
    */
   public Paint linePaint;
   public Paint fillPaint;
   public Paint slowActivePaint;
   public Paint moderateActivePaint;
   public Paint fastActivePaint;
   public Paint userDefinedActivePaint;
   public Paint slowPassivePaint;
   public Paint moderatePassivePaint;
   public Paint fastPassivePaint;
   public Paint userDefinedPassivePaint;
   public Paint warmupCooldownActivePaint;
   public Paint warmupCooldownPassivePaint;
   public Paint goalActivePaint;
   public Paint grayFillPaint;
   public Paint slowGrayPaint;
   public Paint moderateGrayPaint;
   public Paint fastGrayPaint;
   public Paint userDefinedGrayPaint;
   public Paint warmupCooldownGrayPaint;
   public Paint goalGrayPaint;
   /**
    * Paints for kinds 5 to 9, which split each block into a colored upper band and a dark bottom
    * band.
    */
   public Paint hrFillPaint;
   public Paint hrVeryLightActivePaint;
   public Paint hrVeryLightPassivePaint;
   public Paint hrLightActivePaint;
   public Paint hrLightPassivePaint;
   public Paint hrModerateActivePaint;
   public Paint hrModeratePassivePaint;
   public Paint hrHardActivePaint;
   public Paint hrHardPassivePaint;
   public Paint hrMaximumActivePaint;
   public Paint hrMaximumPassivePaint;
   public Paint hrVeryLightGrayPaint;
   public Paint hrLightGrayPaint;
   public Paint hrModerateGrayPaint;
   public Paint hrHardGrayPaint;
   public Paint hrBottomLinePaint;

   /**
    * 1-based position in intervals of the highlighted entry, compared with the counter n in
    * onDraw; the default 0 matches no entry, so nothing is highlighted.
    */
   public int activeIntervalNumber = 0;

   /**
    * These four sizes start in density-independent units and are multiplied by the display density
    * in the constructor, e.g. lineWidth 1.5 at density 2 becomes 3 px.
    */
   public float lineWidth = 1.5f;
   public float margin = 1.0f;
   public float padding = 2.0f;
   public float shadowRadius = 2.0f;

   /**
    * Entries are drawn left to right in list order; the list itself is final but its contents are
    * meant to be filled and cleared by callers.
    */
   public final ArrayList<IntervalEntry> intervals = new ArrayList<>();
   /**
    * Selects the gray paint set instead of the colored one, and also suppresses the shadow backing
    * behind the active marker.
    */
   public boolean gray;
   /**
    * 0 draws the interval strip, 1 draws the goal bar; any other value makes onDraw draw nothing
    * beyond the base View.
    */
   public int type = 0;
   /**
    * Fraction of the width filled in mode 1; setGoalValue keeps it within 0 to 1, but direct
    * writes to this public field are not clamped.
    */
   public float goalValue;

   /**
    * Default colors, used when the matching XML attribute is absent; present attributes overwrite
    * them in the constructor before the paints are built.
    */
   public int colorLine = Color.argb(0xff, 0xb4,0xb4,0xb4);

   public int colorSlowActive = Color.argb(0xff, 0x76,0xb1,0x4d);
   public int colorModerateActive = Color.argb(0xff, 0xff,0xf9,0x9a);
   public int colorFastActive = Color.argb(0xff, 0xee,0x83,0x36);
   public int colorUserDefinedActive = Color.argb(0xff, 0x2e,0x75,0xb6);

   public int colorSlowPassive = Color.argb(0xff, 0xc5,0xf4,0xb4);
   public int colorModeratePassive = Color.argb(0xff, 0xff, 0xe6, 0x99);
   public int colorFastPassive = Color.argb(0xff, 0xf4, 0xb1, 0x83);
   public int colorUserDefinedPassive = Color.argb(0xff, 0x9d,0xc3,0xe6);

   public int colorWarmupCooldownActive = Color.argb(0xff, 0x8f,0,0xe8);
   public int colorWarmupCooldownPassive = Color.argb(0xff, 0xdd,0xa6,0xff);

   public int colorGoalActive = Color.argb(0xff, 0xff, 0x47, 0x0d);

   public int colorSlowGray = Color.argb(0xff, 0xbf,0xbf,0xbf);
   public int colorModerateGray = Color.argb(0xff, 0xa5,0xa5,0xa5);
   public int colorFastGray = Color.argb(0xff, 0x8c,0x8c,0x8c);
   public int colorUserDefinedGray = Color.argb(0xff, 0x73,0x73,0x73);
   public int colorWarmupCooldownGray = Color.argb(0xff, 0xC8,0xC8,0xC8);
   public int colorGoalGray = Color.argb(0xff, 0xb4,0xb4,0xb4);
   /**
    * Semi-transparent black (alpha 200 of 255) used for the marker's shadow backing and its shadow
    * layer.
    */
   public int colorShadow = Color.argb(200, 0, 0, 0);

   public int colorHRVeryLightActive = Color.argb(0xff, 0x33,0xb5,0xe5);
   public int colorHRVeryLightPassive = Color.argb(0xff, 0xc2,0xe9,0xf7);
   public int colorHRLightActive = Color.argb(0xff, 0x17,0xd4,0x3e);
   public int colorHRLightPassive = Color.argb(0xff, 0xb9,0xf2,0xc5);
   public int colorHRModerateActive = Color.argb(0xff, 0x9f, 0x93, 0x25);
   public int colorHRModeratePassive = Color.argb(0xff, 0xff, 0xd7, 0x3b);
   public int colorHRHardActive = Color.argb(0xff, 0xff, 0x47, 0x0d);
   public int colorHRHardPassive = Color.argb(0xff, 0xff, 0xc8, 0xb6);
   public int colorHRMaximumActive = Color.argb(0xff, 0x9f, 0x2c, 0x08);
   public int colorHRMaximumPassive = Color.argb(0xff, 0xcf, 0x96, 0x84);

   public int colorHRVeryLightGray = Color.argb(0xff, 0xbf,0xbf,0xbf);
   public int colorHRLightGray = Color.argb(0xff, 0xb2,0xb2,0xb2);
   public int colorHRModerateGray = Color.argb(0xff, 0xa6,0xa6,0xa6);
   public int colorHRHardGray = Color.argb(0xff, 0x9a,0x9a,0x9a);
   public int colorHRMaximumGray = Color.argb(0xff, 0x8c,0x8c,0x8c);
   public int colorHRBottomLineGray = Color.argb(0xff, 0x32,0x32,0x32);

   /**
    * Builds the view in three ordered stages: apply XML attributes, scale sizes by density, then
    * create paints from the resulting colors and widths; the paints must come last because they
    * copy the values at that moment.
    */
   public GoalView(Context context, AttributeSet attrs)
   {
      super(context, attrs);

      // Reads attributes from the goalview styleable with no default style attribute or style
      // resource.
      TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.goalview, 0, 0);

      // getIndexCount covers only attributes actually set, so the default argument in each
      // getColor or getFloat call applies only when a set attribute has no usable value; unset
      // attributes keep the field initializers.
      int n = a.getIndexCount();
      for (int i = 0; i < n; ++i)
      {
         int attr = a.getIndex(i);
         // The XML line width is read as a plain float and later scaled by density like the
         // built-in default, so it is given in the same unscaled units.
         if (attr == R.styleable.goalview_GoalView_LineWidth)
            lineWidth = a.getFloat(attr, 1.0f);
         else if (attr == R.styleable.goalview_GoalView_ColorLine)
            colorLine = a.getColor(attr, Color.LTGRAY);
         else if (attr == R.styleable.goalview_GoalView_ColorSlowActive)
            colorSlowActive = a.getColor(attr, Color.GREEN);
         else if (attr == R.styleable.goalview_GoalView_ColorModerateActive)
            colorModerateActive = a.getColor(attr, Color.YELLOW);
         else if (attr == R.styleable.goalview_GoalView_ColorFastActive)
            colorFastActive = a.getColor(attr, Color.RED);
         else if (attr == R.styleable.goalview_GoalView_ColorUserDefinedActive)
            colorUserDefinedActive = a.getColor(attr, Color.BLUE);
         else if (attr == R.styleable.goalview_GoalView_ColorSlowPassive)
            colorSlowPassive = a.getColor(attr, Color.GREEN);
         else if (attr == R.styleable.goalview_GoalView_ColorModeratePassive)
            colorModeratePassive = a.getColor(attr, Color.YELLOW);
         else if (attr == R.styleable.goalview_GoalView_ColorFastPassive)
            colorFastPassive = a.getColor(attr, Color.RED);
         else if (attr == R.styleable.goalview_GoalView_ColorWarmupCooldownActive)
            colorWarmupCooldownActive = a.getColor(attr, Color.CYAN);
         else if (attr == R.styleable.goalview_GoalView_ColorWarmupCooldownPassive)
            colorWarmupCooldownPassive = a.getColor(attr, Color.CYAN);
         else if (attr == R.styleable.goalview_GoalView_ColorUserDefinedPassive)
            colorUserDefinedPassive = a.getColor(attr, Color.BLUE);
         else if (attr == R.styleable.goalview_GoalView_ColorSlowGray)
            colorSlowGray = a.getColor(attr, Color.LTGRAY);
         else if (attr == R.styleable.goalview_GoalView_ColorModerateGray)
            colorModerateGray = a.getColor(attr, Color.GRAY);
         else if (attr == R.styleable.goalview_GoalView_ColorFastGray)
            colorFastGray = a.getColor(attr, Color.DKGRAY);
         else if (attr == R.styleable.goalview_GoalView_ColorUserDefinedGray)
            colorUserDefinedGray = a.getColor(attr, Color.DKGRAY);
         else if (attr == R.styleable.goalview_GoalView_ColorWarmupCooldownGray)
            colorWarmupCooldownGray = a.getColor(attr, Color.LTGRAY);
         else if (attr == R.styleable.goalview_GoalView_ColorGoalGray)
            colorGoalGray = a.getColor(attr, Color.GRAY);
         else if (attr == R.styleable.goalview_GoalView_ColorGoalActive)
            colorGoalActive = a.getColor(attr, Color.RED);
         else if (attr == R.styleable.goalview_GoalView_ColorHRVeryLightActive)
            colorHRVeryLightActive = a.getColor(attr, Color.RED);
         else if (attr == R.styleable.goalview_GoalView_ColorHRVeryLightPassive)
            colorHRVeryLightPassive = a.getColor(attr, Color.RED);
         else if (attr == R.styleable.goalview_GoalView_ColorHRLightActive)
            colorHRLightActive = a.getColor(attr, Color.RED);
         else if (attr == R.styleable.goalview_GoalView_ColorHRMLightPassive)
            colorHRLightPassive = a.getColor(attr, Color.RED);
         else if (attr == R.styleable.goalview_GoalView_ColorHRModerateActive)
            colorHRModerateActive = a.getColor(attr, Color.RED);
         else if (attr == R.styleable.goalview_GoalView_ColorHRModeratePassive)
            colorHRModeratePassive = a.getColor(attr, Color.RED);
         else if (attr == R.styleable.goalview_GoalView_ColorHRHardActive)
            colorHRHardActive = a.getColor(attr, Color.RED);
         else if (attr == R.styleable.goalview_GoalView_ColorHRHardPassive)
            colorHRHardPassive = a.getColor(attr, Color.RED);
         else if (attr == R.styleable.goalview_GoalView_ColorHRMaximumActive)
            colorHRMaximumActive = a.getColor(attr, Color.RED);
         else if (attr == R.styleable.goalview_GoalView_ColorHRMaximumPassive)
            colorHRMaximumPassive = a.getColor(attr, Color.RED);
         else if (attr == R.styleable.goalview_GoalView_ColorHRVeryLightGray)
            colorHRVeryLightGray = a.getColor(attr, Color.RED);
         else if (attr == R.styleable.goalview_GoalView_ColorHRLightGray)
            colorHRLightGray = a.getColor(attr, Color.RED);
         else if (attr == R.styleable.goalview_GoalView_ColorHRModerateGray)
            colorHRModerateGray = a.getColor(attr, Color.RED);
         else if (attr == R.styleable.goalview_GoalView_ColorHRHardGray)
            colorHRHardGray = a.getColor(attr, Color.RED);
         else if (attr == R.styleable.goalview_GoalView_ColorHRMaximumGray)
            colorHRMaximumGray = a.getColor(attr, Color.RED);
         else if (attr == R.styleable.goalview_GoalView_ColorHRBottomLineGray)
            colorHRBottomLineGray = a.getColor(attr, Color.BLACK);
      }

      // Returns the TypedArray to the system; no attribute may be read from it after this.
      a.recycle();

      // Scaling happens after the attribute loop so that XML line widths are scaled too; moving it
      // earlier would leave them in raw pixels.
      float density = context.getResources().getDisplayMetrics().density;
      lineWidth *= density;
      margin *= density;
      padding *= density;
      shadowRadius *= density;

      // Supplies sample data only for the layout editor preview, with one entry of each kind 0 to
      // 9, so the design view shows every style.
      if (isInEditMode())
      {
         gray = false;
         intervals.add(new IntervalEntry(0, 30000));
         intervals.add(new IntervalEntry(1, 30000));
         intervals.add(new IntervalEntry(2, 30000));
         intervals.add(new IntervalEntry(3, 20000));
         intervals.add(new IntervalEntry(4, 60000));
         intervals.add(new IntervalEntry(5, 60000));
         intervals.add(new IntervalEntry(6, 60000));
         intervals.add(new IntervalEntry(7, 60000));
         intervals.add(new IntervalEntry(8, 60000));
         intervals.add(new IntervalEntry(9, 60000));
         // Position 6 is the seventh list element counted from 0, i.e. the kind 5 entry, so the
         // preview shows a highlighted marker with a bottom band.
         activeIntervalNumber = 6;
         type = 0;
      }

      // Stroke paint for the baseline in mode 1, with width lineWidth already in pixels.
      linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
      linePaint.setStyle(Paint.Style.STROKE);
      linePaint.setColor(colorLine);
      linePaint.setStrokeWidth(lineWidth);

      // each helper call colors the given paint and hands back the next new paint
      fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
      fillPaint.setStyle(Paint.Style.FILL);
      // Each call takes the paint returned by the previous call, so this chain and the ones below
      // must stay in this order; inserting or removing a step shifts which paint each color call
      // works on.
      slowActivePaint = SharedHelpers.setColorAndNewPaint(fillPaint, colorSlowActive, Paint.ANTI_ALIAS_FLAG);
      slowActivePaint.setStyle(Paint.Style.FILL);
      moderateActivePaint = SharedHelpers.setColorAndNewPaint(slowActivePaint, colorModerateActive, Paint.ANTI_ALIAS_FLAG);
      moderateActivePaint.setStyle(Paint.Style.FILL);
      fastActivePaint = SharedHelpers.setColorAndNewPaint(moderateActivePaint, colorFastActive, Paint.ANTI_ALIAS_FLAG);
      fastActivePaint.setStyle(Paint.Style.FILL);
      userDefinedActivePaint = SharedHelpers.setColorAndNewPaint(fastActivePaint, colorUserDefinedActive, Paint.ANTI_ALIAS_FLAG);
      userDefinedActivePaint.setStyle(Paint.Style.FILL);

      // Passive paints continue the same chain from the last active paint.
      slowPassivePaint = SharedHelpers.setColorAndNewPaint(userDefinedActivePaint, colorSlowPassive, Paint.ANTI_ALIAS_FLAG);
      slowPassivePaint.setStyle(Paint.Style.FILL);
      moderatePassivePaint = SharedHelpers.setColorAndNewPaint(slowPassivePaint, colorModeratePassive, Paint.ANTI_ALIAS_FLAG);
      moderatePassivePaint.setStyle(Paint.Style.FILL);
      fastPassivePaint = SharedHelpers.setColorAndNewPaint(moderatePassivePaint, colorFastPassive, Paint.ANTI_ALIAS_FLAG);
      fastPassivePaint.setStyle(Paint.Style.FILL);
      userDefinedPassivePaint = SharedHelpers.setColorAndNewPaint(fastPassivePaint, colorUserDefinedPassive, Paint.ANTI_ALIAS_FLAG);
      userDefinedPassivePaint.setStyle(Paint.Style.FILL);

      // Warmup/cooldown paints continue the chain; the passive one feeds the goal paint next.
      warmupCooldownActivePaint = SharedHelpers.setColorAndNewPaint(userDefinedPassivePaint, colorWarmupCooldownActive, Paint.ANTI_ALIAS_FLAG);
      warmupCooldownActivePaint.setStyle(Paint.Style.FILL);
      warmupCooldownPassivePaint = SharedHelpers.setColorAndNewPaint(warmupCooldownActivePaint, colorWarmupCooldownPassive, Paint.ANTI_ALIAS_FLAG);
      warmupCooldownPassivePaint.setStyle(Paint.Style.FILL);

      // The style and color set here decide the final look: goalActivePaint ends as a stroke in
      // colorLine with width lineWidth, and is used for the gray baseline in mode 1.
      goalActivePaint = SharedHelpers.setColorAndNewPaint(warmupCooldownPassivePaint, colorGoalActive, Paint.ANTI_ALIAS_FLAG);
      goalActivePaint.setStyle(Paint.Style.STROKE);
      goalActivePaint.setColor(colorLine);
      goalActivePaint.setStrokeWidth(lineWidth);

      // The gray set starts a fresh chain from its own fill paint.
      grayFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
      grayFillPaint.setStyle(Paint.Style.FILL);
      slowGrayPaint = SharedHelpers.setColorAndNewPaint(grayFillPaint, colorSlowGray, Paint.ANTI_ALIAS_FLAG);
      slowGrayPaint.setStyle(Paint.Style.FILL);
      moderateGrayPaint = SharedHelpers.setColorAndNewPaint(slowGrayPaint, colorModerateGray, Paint.ANTI_ALIAS_FLAG);
      moderateGrayPaint.setStyle(Paint.Style.FILL);
      fastGrayPaint = SharedHelpers.setColorAndNewPaint(moderateGrayPaint, colorFastGray, Paint.ANTI_ALIAS_FLAG);
      fastGrayPaint.setStyle(Paint.Style.FILL);
      userDefinedGrayPaint = SharedHelpers.setColorAndNewPaint(fastGrayPaint, colorUserDefinedGray, Paint.ANTI_ALIAS_FLAG);
      userDefinedGrayPaint.setStyle(Paint.Style.FILL);

      warmupCooldownGrayPaint = SharedHelpers.setColorAndNewPaint(userDefinedGrayPaint, colorWarmupCooldownGray, Paint.ANTI_ALIAS_FLAG);
      warmupCooldownGrayPaint.setStyle(Paint.Style.FILL);

      goalGrayPaint = SharedHelpers.setColorAndNewPaint(warmupCooldownGrayPaint, colorGoalGray, Paint.ANTI_ALIAS_FLAG);
      goalGrayPaint.setStyle(Paint.Style.FILL);
      // The final color is the translucent shadow color, and the shadow layer with radius
      // shadowRadius and no offset draws a soft halo; onDraw paints it behind the active marker
      // when not in gray mode.
      goalGrayPaint.setColor(colorShadow);
      goalGrayPaint.setShadowLayer(shadowRadius, 0.0f, 0.0f, colorShadow);

      // Heart-rate paints start a third chain, alternating active and passive per zone, then the
      // gray variants.
      hrFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
      hrFillPaint.setStyle(Paint.Style.FILL);
      hrVeryLightActivePaint = SharedHelpers.setColorAndNewPaint(hrFillPaint, colorHRVeryLightActive, Paint.ANTI_ALIAS_FLAG);
      hrVeryLightActivePaint.setStyle(Paint.Style.FILL);
      hrVeryLightPassivePaint = SharedHelpers.setColorAndNewPaint(hrVeryLightActivePaint, colorHRVeryLightPassive, Paint.ANTI_ALIAS_FLAG);
      hrVeryLightPassivePaint.setStyle(Paint.Style.FILL);
      hrLightActivePaint = SharedHelpers.setColorAndNewPaint(hrVeryLightPassivePaint, colorHRLightActive, Paint.ANTI_ALIAS_FLAG);
      hrLightActivePaint.setStyle(Paint.Style.FILL);
      hrLightPassivePaint = SharedHelpers.setColorAndNewPaint(hrLightActivePaint, colorHRLightPassive, Paint.ANTI_ALIAS_FLAG);
      hrLightPassivePaint.setStyle(Paint.Style.FILL);
      hrModerateActivePaint = SharedHelpers.setColorAndNewPaint(hrLightPassivePaint, colorHRModerateActive, Paint.ANTI_ALIAS_FLAG);
      hrModerateActivePaint.setStyle(Paint.Style.FILL);
      hrModeratePassivePaint = SharedHelpers.setColorAndNewPaint(hrModerateActivePaint, colorHRModeratePassive, Paint.ANTI_ALIAS_FLAG);
      hrModeratePassivePaint.setStyle(Paint.Style.FILL);
      hrHardActivePaint = SharedHelpers.setColorAndNewPaint(hrModeratePassivePaint, colorHRHardActive, Paint.ANTI_ALIAS_FLAG);
      hrHardActivePaint.setStyle(Paint.Style.FILL);
      hrHardPassivePaint = SharedHelpers.setColorAndNewPaint(hrHardActivePaint, colorHRHardPassive, Paint.ANTI_ALIAS_FLAG);
      hrHardPassivePaint.setStyle(Paint.Style.FILL);
      hrMaximumActivePaint = SharedHelpers.setColorAndNewPaint(hrHardPassivePaint, colorHRMaximumActive, Paint.ANTI_ALIAS_FLAG);
      hrMaximumActivePaint.setStyle(Paint.Style.FILL);
      hrMaximumPassivePaint = SharedHelpers.setColorAndNewPaint(hrMaximumActivePaint, colorHRMaximumPassive, Paint.ANTI_ALIAS_FLAG);
      hrMaximumPassivePaint.setStyle(Paint.Style.FILL);
      hrVeryLightGrayPaint = SharedHelpers.setColorAndNewPaint(hrMaximumPassivePaint, colorHRVeryLightGray, Paint.ANTI_ALIAS_FLAG);
      hrVeryLightGrayPaint.setStyle(Paint.Style.FILL);
      hrLightGrayPaint = SharedHelpers.setColorAndNewPaint(hrVeryLightGrayPaint, colorHRLightGray, Paint.ANTI_ALIAS_FLAG);
      hrLightGrayPaint.setStyle(Paint.Style.FILL);
      hrModerateGrayPaint = SharedHelpers.setColorAndNewPaint(hrLightGrayPaint, colorHRModerateGray, Paint.ANTI_ALIAS_FLAG);
      hrModerateGrayPaint.setStyle(Paint.Style.FILL);
      hrHardGrayPaint = SharedHelpers.setColorAndNewPaint(hrModerateGrayPaint, colorHRHardGray, Paint.ANTI_ALIAS_FLAG);
      hrHardGrayPaint.setStyle(Paint.Style.FILL);
      hrBottomLinePaint = SharedHelpers.setColorAndNewPaint(hrHardGrayPaint, colorHRMaximumGray, Paint.ANTI_ALIAS_FLAG);
      hrBottomLinePaint.setStyle(Paint.Style.FILL);
      // The color set last wins, so this paint ends as colorHRBottomLineGray; it draws the bottom
      // 15% band of kinds 5 to 9 in both colored and gray mode.
      hrBottomLinePaint.setColor(colorHRBottomLineGray);
   }

   /**
    * One block of the strip: kind selects the paint case in onDraw and duration sets its width
    * relative to the other entries.
    */
   public static final class IntervalEntry
   {
      /**
       * Values 0 to 9 have a drawing case; any other value draws nothing but still takes its share
       * of width, leaving a blank gap, and still counts toward the 1-based position.
       */
      public final int kind;
      /**
       * Any unit works, because only each duration's ratio to the total matters.
       */
      public final long duration;

      public IntervalEntry(int kind, long duration)
      {
         this.kind = kind;
         this.duration = duration;
      }
   }

   /**
    * Sum of all durations used as the denominator of the horizontal scale; 0 for an empty list.
    */
   private long getFullDuration()
   {
      long res = 0;
      for (IntervalEntry i : intervals)
         res += i.duration;
      return res;
   }

   /**
    * Lays out sizes from the current view bounds on every draw, then draws either the interval
    * strip (type 0) or the goal bar (type 1).
    */
   @Override
   public final void onDraw(Canvas canvas)
   {
      super.onDraw(canvas);

      // Inner drawing area: margin and padding are removed on both sides, and on the vertical axis
      // also shadowRadius so the marker halo fits. Example at density 2 with width 400 and height
      // 100: margin 2, padding 4, shadow 4 gives w = 388 and h = 80.
      float w = getWidth();
      float h = getHeight();
      w -= 2 * margin + 2 * padding;
      h -= 2 * margin + 2 * padding + 2 * shadowRadius;
      // Top band height for kinds 5 to 9, leaving the bottom 15% for the dark band; with h = 80
      // this is 68.
      float hGray = h - h * 0.15f;

      // Marker height omits the margin, so it is 2 * margin taller than the blocks; with the
      // numbers above h2 = 84 against h = 80.
      float h2 = getHeight();
      h2 -= 2 * padding + 2 * shadowRadius;
      float h2Gray = h2 - h2 * 0.15f;

      // Blocks start inside margin plus padding, e.g. at (6, 6), while the marker starts at the
      // padding alone and so overhangs the blocks by margin on each side.
      float x = margin + padding;
      float y = margin + padding;

      // Half the line width, trimmed from both sides of each block so adjacent blocks are
      // separated by a gap of one line width.
      float lw2 = lineWidth / 2.0f;
      if (type == 0)
      {
         // Pixels per duration unit. With the preview data the total is 470000, so at w = 388 a
         // 30000 entry gets about 24.8 px. An empty list divides by zero and yields a float
         // infinity, but then the loop does not run and nothing is drawn.
         float zoom = w / (float)getFullDuration();
         // 1-based position counter matched against activeIntervalNumber; each position is unique,
         // so at most one entry becomes the marker.
         int n = 1;
         // Stays null when no entry matches, which skips the marker drawing after the loop.
         Paint activePaint = null;
         float markerLeft = 0.0f;
         float markerRight = 0.0f;
         boolean hasBottomLine = false;
         // Each case either draws the entry now or, if it is the active one, only records its
         // paint and horizontal bounds so it can be drawn after all others and sit on top of them.
         for (IntervalEntry i : intervals)
         {
            float dx = (float)i.duration * zoom;
            switch (i.kind)
            {
               // Cases 0 to 4 fill the full block height h with a single paint; the paint depends
               // on the kind, on gray, and on whether the entry is active.
               case 0:
                  if (n == activeIntervalNumber)
                  {
                     // The marker is widened by margin on both sides of the block, e.g. a block
                     // from x = 6 to 30.8 becomes 4 to 32.8.
                     activePaint = gray ? grayFillPaint : fillPaint;
                     markerLeft = x - margin;
                     markerRight = x + dx + margin;
                     hasBottomLine = false;
                  }
                  else
                  {
                     // Non-active kind 0 uses grayFillPaint in gray mode and
                     // userDefinedActivePaint otherwise.
                     if (gray)
                        canvas.drawRect(x + lw2, y, x + dx - lw2, y + h, grayFillPaint);
                     else
                        canvas.drawRect(x + lw2, y, x + dx - lw2, y + h, userDefinedActivePaint);
                  }
                  break;

               case 1:
                  if (n == activeIntervalNumber)
                  {
                     activePaint = gray ? slowGrayPaint : slowActivePaint;
                     markerLeft = x - margin;
                     markerRight = x + dx + margin;
                     hasBottomLine = false;
                  }
                  else
                  {
                     if (gray)
                        canvas.drawRect(x + lw2, y, x + dx - lw2, y + h, slowGrayPaint);
                     else
                        canvas.drawRect(x + lw2, y, x + dx - lw2, y + h, slowPassivePaint);
                  }
                  break;

               case 2:
                  if (n == activeIntervalNumber)
                  {
                     activePaint = gray ? moderateGrayPaint : moderateActivePaint;
                     markerLeft = x - margin;
                     markerRight = x + dx + margin;
                     hasBottomLine = false;
                  }
                  else
                  {
                     if (gray)
                        canvas.drawRect(x + lw2, y, x + dx - lw2, y + h, moderateGrayPaint);
                     else
                        canvas.drawRect(x + lw2, y, x + dx - lw2, y + h, moderatePassivePaint);
                  }
                  break;

               case 3:
                  if (n == activeIntervalNumber)
                  {
                     activePaint = gray ? fastGrayPaint : fastActivePaint;
                     markerLeft = x - margin;
                     markerRight = x + dx + margin;
                     hasBottomLine = false;
                  }
                  else
                  {
                     if (gray)
                        canvas.drawRect(x + lw2, y, x + dx - lw2, y + h, fastGrayPaint);
                     else
                        canvas.drawRect(x + lw2, y, x + dx - lw2, y + h, fastPassivePaint);
                  }
                  break;

               // For kind 4 the active entry uses the user-defined gray or passive paint, while
               // non-active blocks use the user-defined gray paint or warmupCooldownActivePaint.
               case 4:
                  if (n == activeIntervalNumber)
                  {
                     activePaint = gray ? userDefinedGrayPaint : userDefinedPassivePaint;
                     markerLeft = x - margin;
                     markerRight = x + dx + margin;
                     hasBottomLine = false;
                  }
                  else
                  {
                     if (gray)
                        canvas.drawRect(x + lw2, y, x + dx - lw2, y + h, userDefinedGrayPaint);
                     else
                        canvas.drawRect(x + lw2, y, x + dx - lw2, y + h, warmupCooldownActivePaint);
                  }
                  break;

               // Cases 5 to 9 draw two bands and set hasBottomLine so the marker repeats the
               // split; with h = 80 the top band is 68 px and the bottom band 12 px.
               case 5:
                  if (n == activeIntervalNumber)
                  {
                     // The active kind 5 entry uses hrMaximumPassivePaint in gray mode and
                     // hrFillPaint otherwise.
                     activePaint = gray ? hrMaximumPassivePaint : hrFillPaint;
                     markerLeft = x - margin;
                     markerRight = x + dx + margin;
                     hasBottomLine = true;
                  }
                  else
                  {
                     if (gray)
                     {
                        // Upper band from the block top to hGray in the kind's paint.
                        canvas.drawRect(x + lw2, y, x + dx - lw2, y + hGray, hrMaximumPassivePaint);
                        // Lower band from hGray to the block bottom in the dark bottom-line paint,
                        // the same in gray and colored mode.
                        canvas.drawRect(x + lw2, y + hGray, x + dx - lw2, y + h, hrBottomLinePaint);
                     }
                     else
                     {
                        canvas.drawRect(x + lw2, y, x + dx - lw2, y + hGray, hrVeryLightActivePaint);
                        canvas.drawRect(x + lw2, y + hGray, x + dx - lw2, y + h, hrBottomLinePaint);
                     }
                  }
                  break;

               // Kinds 6 to 9 follow the kind 5 pattern, each with its own heart-rate paint pair
               // for the active and non-active cases.
               case 6:
                  if (n == activeIntervalNumber)
                  {
                     activePaint = gray ? hrVeryLightGrayPaint : hrVeryLightPassivePaint;
                     markerLeft = x - margin;
                     markerRight = x + dx + margin;
                     hasBottomLine = true;
                  }
                  else
                  {
                     if (gray)
                     {
                        canvas.drawRect(x + lw2, y, x + dx - lw2, y + hGray, hrVeryLightGrayPaint);
                        canvas.drawRect(x + lw2, y + hGray, x + dx - lw2, y + h, hrBottomLinePaint);
                     }
                     else
                     {
                        canvas.drawRect(x + lw2, y, x + dx - lw2, y + hGray, hrLightActivePaint);
                        canvas.drawRect(x + lw2, y + hGray, x + dx - lw2, y + h, hrBottomLinePaint);
                     }
                  }
                  break;

               case 7:
                  if (n == activeIntervalNumber)
                  {
                     activePaint = gray ? hrLightGrayPaint : hrLightPassivePaint;
                     markerLeft = x - margin;
                     markerRight = x + dx + margin;
                     hasBottomLine = true;
                  }
                  else
                  {
                     if (gray)
                     {
                        canvas.drawRect(x + lw2, y, x + dx - lw2, y + hGray, hrLightGrayPaint);
                        canvas.drawRect(x + lw2, y + hGray, x + dx - lw2, y + h, hrBottomLinePaint);
                     }
                     else
                     {
                        canvas.drawRect(x + lw2, y, x + dx - lw2, y + hGray, hrModerateActivePaint);
                        canvas.drawRect(x + lw2, y + hGray, x + dx - lw2, y + h, hrBottomLinePaint);
                     }
                  }
                  break;

               case 8:
                  if (n == activeIntervalNumber)
                  {
                     activePaint = gray ? hrModerateGrayPaint : hrModeratePassivePaint;
                     markerLeft = x - margin;
                     markerRight = x + dx + margin;
                     hasBottomLine = true;
                  }
                  else
                  {
                     if (gray)
                     {
                        canvas.drawRect(x + lw2, y, x + dx - lw2, y + hGray, hrModerateGrayPaint);
                        canvas.drawRect(x + lw2, y + hGray, x + dx - lw2, y + h, hrBottomLinePaint);
                     }
                     else
                     {
                        canvas.drawRect(x + lw2, y, x + dx - lw2, y + hGray, hrHardActivePaint);
                        canvas.drawRect(x + lw2, y + hGray, x + dx - lw2, y + h, hrBottomLinePaint);
                     }
                  }
                  break;

               case 9:
                  if (n == activeIntervalNumber)
                  {
                     activePaint = gray ? hrHardGrayPaint : hrHardPassivePaint;
                     markerLeft = x - margin;
                     markerRight = x + dx + margin;
                     hasBottomLine = true;
                  }
                  else
                  {
                     if (gray)
                     {
                        canvas.drawRect(x + lw2, y, x + dx - lw2, y + hGray, hrHardGrayPaint);
                        canvas.drawRect(x + lw2, y + hGray, x + dx - lw2, y + h, hrBottomLinePaint);
                     }
                     else
                     {
                        canvas.drawRect(x + lw2, y, x + dx - lw2, y + hGray, hrMaximumActivePaint);
                        canvas.drawRect(x + lw2, y + hGray, x + dx - lw2, y + h, hrBottomLinePaint);
                     }
                  }
                  break;
            }
            // The position advances for every entry, including the active one and any unknown
            // kind, so later blocks stay in place.
            x += dx;
            ++n;
         }

         // The marker is drawn after every block so it covers the edges of its neighbours; it
         // spans the full marker height from padding to padding + h2.
         if (activePaint != null)
            if (!hasBottomLine)
            {
               // In colored mode a shadow-colored rectangle with a glow goes under the marker
               // first; gray mode skips it and draws the marker flat.
               if (!gray)
                  canvas.drawRect(markerLeft, padding, markerRight, padding + h2, goalGrayPaint);
               canvas.drawRect(markerLeft, padding, markerRight, padding + h2, activePaint);
            }
            else
            {
               if (!gray)
                  canvas.drawRect(markerLeft, padding, markerRight, padding + h2, goalGrayPaint);
               // The split uses h2Gray, i.e. 85% of the marker height, e.g. 71.4 of 84, so the
               // marker's bottom band is slightly taller than a block's.
               canvas.drawRect(markerLeft, padding, markerRight, padding + h2Gray, activePaint);
               canvas.drawRect(markerLeft, padding + h2Gray, markerRight, padding + h2, hrBottomLinePaint);
            }
      }
      else if (type == 1)
      {
         // Goal bar mode: a filled rectangle from the left inset x to w * goalValue covering the
         // lower half of h, plus a baseline at y = h across to w. Example with w = 388, h = 80 and
         // goalValue 0.5: the rectangle spans x 6 to 194 and y 40 to 80.
         if (gray)
         {
            canvas.drawRect(x, h / 2, w * goalValue, h, warmupCooldownGrayPaint);
            // Gray mode draws the baseline with goalActivePaint, which ends as a stroke in
            // colorLine of width lineWidth.
            canvas.drawLine(x, h, w, h, goalActivePaint);
         }
         else
         {
            canvas.drawRect(x, h / 2, w * goalValue, h, warmupCooldownPassivePaint);
            canvas.drawLine(x, h, w, h, linePaint);
         }
      }
   }

   /**
    * Width is resolved from the padding plus the suggested minimum against the parent's spec;
    * height is derived from the resolved width.
    */
   @Override
   public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
   {
      // The third argument is combined with the state mask, so passing 1 adds no state bits to the
      // result.
      int w = View.resolveSizeAndState(getPaddingLeft() + getPaddingRight() + getSuggestedMinimumWidth(), widthMeasureSpec, 1);

      int paddingBottom = getPaddingBottom();
      int paddingTop = getPaddingTop();
      // getSize strips any state bits from the packed width before use; the desired height is that
      // width minus 100 px, e.g. 400 gives 300, which the parent's height spec can then cap or
      // replace.
      int h = View.resolveSizeAndState(MeasureSpec.getSize(w) - 100, heightMeasureSpec, 0);
      setMeasuredDimension(w, h);
   }

   /**
    * Clamps to the range 0 to 1, so e.g. 1.7 becomes 1 and -0.2 becomes 0, keeping the mode 1 bar
    * within the width w.
    */
   public void setGoalValue(double value)
   {
      if (value < 0.0)
         this.goalValue = 0f;
      else if (value > 1.0)
         this.goalValue = 1f;
      else
         this.goalValue = (float)value;
   }

   /**
    * Reports the current gray-mode flag.
    */
   public boolean getGray() {
      return gray;
   }

   /**
    * Takes a 1-based position; 0 or any value beyond the list size leaves no entry highlighted.
    */
   public void setActiveIntervalNumber(int activeInterval) {
      this.activeIntervalNumber = activeInterval;
   }

   /**
    * Switches between the gray and colored paint sets on the next draw.
    */
   public void setGray(boolean gray) {
      this.gray = gray;
   }

   /**
    * Chooses the drawing mode read by onDraw: 0 for intervals, 1 for the goal bar.
    */
   public void setType(int type) {
      this.type = type;
   }
}
