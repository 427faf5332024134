/*
 * Splits the view into rectangles for the title, bottom axis, left and right y axes, graph and
 * touch overlay. Steps run in order because later rectangles read earlier ones: first the title,
 * then the bottom axis height, then the left axis, which needs both, then the right axis, and
 * finally the graph and touch overlay that fill the space between. Each call overwrites every area
 * from the components' current sizes, so axis widths must already reflect updated labels.
 */
package com.mivatec.dataplot.layout;

import com.mivatec.dataplot.axis.BottomAxis;
import com.mivatec.dataplot.axis.Graph;
import com.mivatec.dataplot.axis.LeftAxis;
import com.mivatec.dataplot.axis.RightAxis;
import com.mivatec.dataplot.axis.Title;
import com.mivatec.dataplot.axis.Touch;

public class LayoutManager {
	private Title mTitle;
	private BottomAxis mBottomAxis;
	private  LeftAxis mLeftAxis;
	private RightAxis mRightAxis;
	private Graph mGraph;
	private Touch mTouch;
	private boolean mYAxisInside;
	public LayoutManager(Title pTitle, BottomAxis pXAxis, LeftAxis pLeftYAxis, RightAxis pRightYAxis, Graph pGraph, Touch pTouch) {
		mTitle = pTitle;
		mBottomAxis = pXAxis;
		mLeftAxis = pLeftYAxis;
		mRightAxis = pRightYAxis;
		mGraph = pGraph;
		mTouch = pTouch;
	}
	
	public void updateLayout(float pWidth, float pHeight) {
		// set Title area (lh corner)
		mTitle.getArea().left = 0.0f;
		mTitle.getArea().left = 0.0f;
		mTitle.getArea().right = pWidth;
		mTitle.getArea().top = 0.0f;
		// Enlarges the title band by the larger y-axis top overflow so the axes' top labels fit
		// above where the axes start. For example, title 20 with overflows 19 and 23 gives a
		// bottom of 43.
		float h = Math.max(mLeftAxis.getOverflowTop(), mRightAxis.getOverflowTop());
		mTitle.getArea().bottom = mTitle.getHeight()+h;
		
		// set X Axis area
		mBottomAxis.getArea().right = pWidth-mRightAxis.getWidth();
		// The bottom axis is pinned to the view bottom and stops at the right axis; its left edge
		// is set further down, once the left axis width is known.
		mBottomAxis.getArea().bottom = pHeight;
		mBottomAxis.getArea().top = mBottomAxis.getArea().bottom-mBottomAxis.getHeight();
		
		//setLeft Axis area:
		mLeftAxis.getArea().left = 0;
		mLeftAxis.getArea().top = mTitle.getArea().bottom;
		mLeftAxis.getArea().bottom = mBottomAxis.getArea().top;
		float w;
        // Takes the wider of the left axis and the bottom axis's left overflow so the first x
        // label has room. For example, 48 against 60 gives 60.
        w = Math.max(mLeftAxis.getWidth(), mBottomAxis.getOverflowLeft());
		this.mLeftAxis.getArea().right = this.mLeftAxis.getArea().left+w;
		this.mBottomAxis.getArea().left =  this.mLeftAxis.getArea().right;
		
    	// The right axis sits flush with the right edge, at its own width, between the title and
    	// the bottom axis.
    	this.mRightAxis.getArea().left = pWidth-mRightAxis.getWidth();
    	this.mRightAxis.getArea().right = pWidth;
    	this.mRightAxis.getArea().top = mTitle.getArea().bottom;
    	this.mRightAxis.getArea().bottom = mBottomAxis.getArea().top;
		
		// Area for Graph
		mGraph.getArea().top = mTitle.getArea().bottom;
		mGraph.getArea().bottom = mBottomAxis.getArea().top;
        mGraph.getArea().left = mLeftAxis.getArea().right;
        mGraph.getArea().right = mRightAxis.getArea().left;
        
        // Area for Touch
        mTouch.getArea().top = mTitle.getArea().bottom;
		mTouch.getArea().bottom = mBottomAxis.getArea().top;
        mTouch.getArea().left = mLeftAxis.getArea().right;
        mTouch.getArea().right = mRightAxis.getArea().left;
	}
}
