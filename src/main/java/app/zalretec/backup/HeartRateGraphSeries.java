/*
 * Chart data series that plots one column of cached multi-column samples as a polyline, with
 * localized column names and display settings read from app resources and preferences when it is
 * built. drawSeries maps column opt1 to x and column _index to y. It clips the line at the chart's
 * left and right edges by linear interpolation and marks the last accepted point with a dot. When
 * either axis range is empty, it draws an "average ... bpm" caption instead of a line. drawSeries
 * and commitPending hold the inherited cachedData list's lock while reading it.
 */
package app.zalretec.backup;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.preference.PreferenceManager;
import android.util.TypedValue;

import androidx.fragment.app.FragmentActivity;

import app.chart.layers.DataSeries;
import app.chart.view.LabelFormatter;
import app.chart.view.YAxisView;
import app.workout.model.UserProfile;
import com.mivatec.R;

import java.util.List;

public final class HeartRateGraphSeries extends DataSeries {
	
	/**
	 * Column names indexed by the y column passed as _index; slot 0 is never filled and stays
	 * null.
	 */
	public final String labels[];
	public final Path path;
	public final UserProfile calculator;
	
	/**
	 * lastX/lastY hold the screen position of the row just read, and prevX/prevY hold the last
	 * point accepted into the path; drawSeries resets prev to -1 on every call.
	 */
	public float lastX, lastY, prevX, prevY;
	public int displayMode = 0;
	public int unitMode = 0;
	public final String labelPrefix;
	public final String labelSuffix;
	public float textSize = 9.f;
	
	public HeartRateGraphSeries(FragmentActivity activity) {
		super(Color.WHITE, 8, 10000);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
					
		// Preference values are stored as strings; a non-numeric value makes parseInt throw and
		// the constructor fail.
		displayMode = Integer.parseInt(prefs.getString(activity.getResources().getString(R.string.pref_viewmode_key), "0"));
				
		int units = Integer.parseInt(prefs.getString(activity.getResources().getString(R.string.pref_units_key), "0"));
		// Any units setting other than 0 collapses to unitMode 1, e.g. 2 becomes 1.
		if (units == 0) {
			unitMode = 0;
		}
		else {
			unitMode = 1;
		}
				
		calculator = new UserProfile(activity);
				
		path = new Path();
		
		labels = new String[8];
		labels[1] = activity.getResources().getString(R.string.HRM_heartrate);
		labels[2] = activity.getResources().getString(R.string.climbCategory);
		labels[3] = activity.getResources().getString(R.string.pace);
		labels[4] = activity.getResources().getString(R.string.speed);
		labels[5] = activity.getResources().getString(R.string.cadence);
		labels[6] = activity.getResources().getString(R.string.altitude);
		labels[7] = activity.getResources().getString(R.string.power);

				
		 this.labelPrefix = activity.getResources().getString(R.string.average) + " ";
		 this.labelSuffix =  " " + activity.getResources().getString(R.string.bpm);
		 
		 Resources r = activity.getResources();
		 float px = 9.f;
		  
		 // Converts 9 dp to pixels for the current screen density, e.g. 18 px at density 2.0,
		 // replacing the field's default of 9.
		 textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, px, r.getDisplayMetrics());
	}
	
	@Override
	public String getUnit(int index) {
		return "bpm";
	}
	
	@Override
	public float getMinValue(int index) {
		return (float)mMinValues[index];
	}
	
	@Override
	public float getMaxValue(int index) {
		return (float)mMaxValues[index];
	}
	
	@Override
	public float getMinBound(int index) {
		// Bounds return the same tracked extremes as getMinValue and getMaxValue.
		return (float)mMinValues[index];
	}
	
	@Override
	public float getMaxBound(int index) {
		return (float)mMaxValues[index];
	}
	
	@Override
	public float getUnitScale(int _index) {
		// Column 0 reports a scale of 60000, every other column 1.
		if (_index == 0 ) {
			return 60000.f;
		}
		return 1.f;
	}
	
	@Override
	public String getLabel(int _index) {
		
		return this.labels[_index];
	}
	
	@Override
	public void updateMin(double value, int index) {		
		// Only positive values reach the inherited minimum, so zero or negative samples, such as
		// the -1 that getLastValidPoint treats as no value, never lower it.
		if (value > 0.0) {
			super.updateMin(value, index);
		}
		
	}
	
	@Override
	public void commitPending() {
		super.commitPending();
		
		synchronized (cachedData) {
	    	for(Object o : cachedData) {
				double[] value = (double[]) o;
				double d = Math.pow(value[0],2);
	    		double t = value[1];
	    		double distance = value[0];
	    		double speed = value[2];
	    		double incline = value[3];
			}
		}
	}
	
	/**
	 * Returns {x, y} for the newest cached row whose column _index is not -1, with x taken from
	 * column 0. Index 0 or an empty cache gives {0, -1}; if every row holds -1, the oldest row's x
	 * comes back with -1. E.g. rows {5,70} then {6,-1} with _index 1 give {5, 70}.
	 */
	public double[] getLastValidPoint(int _index) {
		double _tmp[] = new double[2];
		_tmp[0] = 0.0;
		_tmp[1] = -1.0;
		
		if (_index == 0) {
			return _tmp;
		}
		
		for (int i=(cachedData.size()-1);i >= 0;--i) {
			_tmp[1] = ((double[]) this.cachedData.get(i))[_index];
			_tmp[0] = ((double[]) this.cachedData.get(i))[0];
			if (_tmp[1] != -1.0) {
				return _tmp;
			}
		}
			
		return _tmp;
	}
	
	/**
	 * min0/max0 and min1/max1 are the visible x and y ranges, and _label chooses left or right
	 * placement for the caption shown when a range is empty.
	 */
	@Override
	public void drawSeries(Canvas canvas, RectF chartRect, float min0, float max0, float min1, float max1, Paint paint, Paint dots, Paint text, int opt1, int _index, int _label) {		
		
		float linewidth = paint.getStrokeWidth();
		
		// An empty range would divide by zero below, so the caption is drawn at the top instead;
		// the paint keeps the new text size, while its style is set back to STROKE.
		if (min0 == max0 || min1 == max1) {
			paint.setTextSize(textSize);
	    	paint.setStyle(Paint.Style.FILL);
	    	if (_label == 0) {
	    		String label = this.labelPrefix + this.labels[_index] + this.labelSuffix;
				canvas.drawText(label,  textSize, textSize, paint);	
	    	}
	    	else {
	    		String label = this.labelPrefix + this.labels[_index] + this.labelSuffix;
	    		float max = chartRect.width() - paint.measureText(label);
				canvas.drawText(label,  (max - textSize), textSize, paint);	
	    	}
			paint.setStyle(Paint.Style.STROKE);
			return;
		}
		
		float minX = min0;
		// Maps min0 to chartRect.left and max0 to left plus width; e.g. left 0, width 200 and
		// range 10..20 give scaleX 20 and put x 15 at 100.
		float scaleX = chartRect.width() / (max0 - min0);
		float transX = chartRect.left - minX * scaleX;
		
		// min "value"
		float minY = min1;
		float scaleY = chartRect.height() / (max1 - min1);
		float transY = chartRect.top - minY * scaleY;
		
		prevX = -1.f; prevY = -1.f;		
		
		boolean pendingDotPlot = false;
		boolean first = true;
		boolean offscreen = false;
		
		path.reset();

		synchronized (cachedData) {			
			List<double[]> workingCache = cachedData;
			
			int dataLength = workingCache.size();
			for (int j = 0; j < dataLength; j++) {
				double _tmp[] = workingCache.get(j);
				if (_tmp == null) continue;
				// Null rows and rows holding zero or less in the plotted column are skipped, so
				// the line joins their neighbours directly.
				if (_tmp[_index] <= 0.0) continue;
				
				lastX = (float)_tmp[opt1] * scaleX + transX;
				// Flips y so that larger values sit higher: max1 lands at 0 and min1 at the rect
				// height; e.g. top 0, height 100 and range 60..160 put 110 at 50.
				lastY = chartRect.bottom - ((float)_tmp[_index] * scaleY + transY);

				if (lastX < 0.f) {  // offscreen to the left
					// Points left of the edge are only remembered; the last one supplies the slope
					// for the entry segment.
					prevX = lastX;
					prevY = lastY;
					offscreen = true;
					continue;
				}
				else if (lastX > chartRect.width()) {
					// If no point was on screen yet and none lay to the left, nothing is drawn;
					// otherwise the path starts at the remembered left point.
					if (first) {  // all are offscreen, continue with offscreen record
						if (!offscreen) {
							break;
						}
						path.moveTo(prevX, prevY);
					}
					float dy = (lastY - prevY);
					float dx = (lastX - prevX);
					float steepness = dy / dx;
					float x_end = chartRect.width();
					// Interpolates y where the segment meets the right edge, e.g. prev (180,40),
					// last (220,60) and width 200 give slope 0.5 and y_end 50; the loop then
					// stops, so later rows are never read.
					float y_end = lastY - ((lastX - x_end) * steepness);
					path.lineTo(x_end, y_end);  // ends in (x_end, y(x_end))

					prevX = x_end;
					prevY = y_end;
					break;
				}
				else {
					if (first) {
						first = false;
						path.reset();
						if (offscreen) {
							float dy = (lastY - prevY);
							float dx = (lastX - prevX);
							float steepness = dy / dx;

							// Enters from x 0 along the line to the left point, e.g. prev (-20,30)
							// and last (20,50) give slope 0.5 and y_start 40.
							float y_start = lastY - (lastX * steepness);
							path.moveTo(0.f, y_start); 
							path.lineTo(lastX, lastY);
							offscreen = false;
						}
						else {
							path.moveTo(lastX, lastY);
						}
					}
					else {
						// A point whose x plus y distance from the last accepted point is within
						// the stroke width is skipped without moving prev, so slow drift still
						// builds up into a segment; e.g. width 3 rejects a 1,1 step but accepts a
						// 2,2 step.
						if ((Math.abs(lastX - prevX) + Math.abs(lastY - prevY)) > linewidth) {
							path.lineTo(lastX, lastY);
						} else {
							continue;		
						}
					}

				}
				
				prevX = lastX;
				prevY = lastY;
				pendingDotPlot = true;
			}
		
			canvas.drawPath(path, paint);
				
			// Dot of radius twice the stroke width at the last accepted point, or at the
			// right-edge crossing when the loop stopped there after accepting a point.
			if (pendingDotPlot) {
				float pointSize = paint.getStrokeWidth() * 2.0f;						
				paint.setStyle(Paint.Style.FILL_AND_STROKE);
				canvas.drawCircle(prevX, prevY, pointSize, paint);
				paint.setStyle(Paint.Style.STROKE);
			}
		}
	}
	
	
	/**
	 * These overrides are empty: the series draws no labels or highlights and does no follow-up
	 * work after a commit.
	 */
	@Override
	public void drawLabels(Canvas canvas, RectF pool, float minX, float maxX, LabelFormatter formatter) {}

	@Override
	public void drawHighlights(Canvas canvas, RectF cr, float minX, float maxX, float minY, float maxY, YAxisView axisView, float[] highlights, float textSize,
		boolean emphasizeMin, boolean emphasizeMax, boolean emphasizeMid, boolean emphasizeLast, boolean smartLabelPosition) {}
	
	@Override
	public void onDataCommitted() {}
}
