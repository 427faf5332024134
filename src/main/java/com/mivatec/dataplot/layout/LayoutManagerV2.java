/*
 * Stacks the sub plots vertically above a full-width bottom axis. Each sub plot gets an equal
 * share of the remaining height, and a separator gap sits above each one.
 */
package com.mivatec.dataplot.layout;

import android.graphics.RectF;

import com.mivatec.dataplot.axis.BottomAxisV2;
import com.mivatec.dataplot.axis.SubPlot;

public class LayoutManagerV2 {
	private BottomAxisV2 mBottomAxis;
	private SubPlot[] mSubPlots;
	private float mSpeparatorHeight = 5.0f;

	public LayoutManagerV2(BottomAxisV2 pXAxis, SubPlot[] pSubPlots) {
		mBottomAxis = pXAxis;
		mSubPlots = pSubPlots;
	}

	public void updateLayout(float pWidth, float pHeight) {
		
		// set X Axis area
		mBottomAxis.getArea().left = 0.0f;
		mBottomAxis.getArea().right = pWidth;
		mBottomAxis.getArea().bottom = pHeight;
		mBottomAxis.getArea().top = mBottomAxis.getArea().bottom-mBottomAxis.getHeight();
		
		float verticalSpace = pHeight-mBottomAxis.getHeight();
		// Example: height 400, axis 40, three sub plots and separator 5 give (360-15)/3 = 115. The
		// tops are 5, 125 and 245, and the last bottom of 360 meets the axis top.
		float subPlotHeight = (verticalSpace - (mSpeparatorHeight * mSubPlots.length))/mSubPlots.length;

		// Areas for the sub plots, each below a separator
		for (int i = 0; i < mSubPlots.length; i++) {
			RectF rect = mSubPlots[i].getArea();
			rect.left = 0.0f;
			rect.right = pWidth;
			rect.top = (i*subPlotHeight) + ((i+1)*mSpeparatorHeight);
			rect.bottom = rect.top + subPlotHeight;
		}
	}
}
