/*
 * Places the title, the axes, the graph and the touch layer inside a canvas of the given size by
 * writing the bounds of each area's rectangle. The order of steps matters: the title's bottom sets
 * the top of the axes and the graph, and the bottom axis's top sets where they end. The left
 * axis's right edge sets where the bottom axis and the graph start, and the right axis's left edge
 * sets where they stop.
 */
package com.mivatec.svdataplot.layout;

import com.mivatec.svdataplot.axis.BottomAxis;
import com.mivatec.svdataplot.axis.Graph;
import com.mivatec.svdataplot.axis.LeftAxis;
import com.mivatec.svdataplot.axis.RightAxis;
import com.mivatec.svdataplot.axis.Title;
import com.mivatec.svdataplot.axis.Touch;

public class LayoutManager {
	private Title mTitle;
	private BottomAxis mBottomAxis;
	private LeftAxis mLeftAxis;
	private RightAxis mRightAxis;
	private Graph mGraph;
	private Touch mTouch;
	
	public LayoutManager(Title title, BottomAxis bottomAxis, LeftAxis leftAxis, RightAxis rightAxis, Graph graph, Touch touch) {
		mTitle = title;
		mBottomAxis = bottomAxis;
		mLeftAxis = leftAxis;
		mRightAxis = rightAxis;
		mGraph = graph;
		mTouch = touch;
	}
	
	/**
	 * Updates the position of the Areas in the layout
	 * @param width The width of the drawing canvas
	 * @param height The height of the drawing canvas
	 */
	public void updateLayout(float width, float height){
		float f;
		
		// place title
		mTitle.getArea().left = 0;

		mTitle.getArea().left = 0;
		mTitle.getArea().right = width;
		mTitle.getArea().top = 0;
		
		// The title is made tall enough to include the taller of the two axes' top label
		// overflows.
		f = Math.max(mLeftAxis.getOverflowTop(), mRightAxis.getOverflowTop());
		
		mTitle.getArea().bottom = f + mTitle.getHeight();
		
		
		// place bottomaxis
		mBottomAxis.getArea().right = width - mRightAxis.getWidth(); 
		mBottomAxis.getArea().bottom = height;
		mBottomAxis.getArea().top = height - mBottomAxis.getHeight();
		
		
		// place leftaxis
		mLeftAxis.getArea().left = 0;
		mLeftAxis.getArea().top = mTitle.getArea().bottom;
		mLeftAxis.getArea().bottom = mBottomAxis.getArea().top;
		
		// The left axis widens if the bottom axis's first label sticks out further to the left
		// than the axis's own width.
		f = Math.max(mLeftAxis.getWidth(), mBottomAxis.getOverflowLeft());
		mLeftAxis.getArea().right = mLeftAxis.getArea().left + f;
		
		// This can only be set now, because it needs the left axis's width.
		mBottomAxis.getArea().left = mLeftAxis.getArea().right;
		
		
		// place rightaxis
		mRightAxis.getArea().left = width - mRightAxis.getWidth();
		mRightAxis.getArea().right = width;
		mRightAxis.getArea().top = mTitle.getArea().bottom;
		mRightAxis.getArea().bottom = mBottomAxis.getArea().top;
		
		
		// place graph
		mGraph.getArea().top = mTitle.getArea().bottom;
		mGraph.getArea().bottom = mBottomAxis.getArea().top;
		mGraph.getArea().left = mLeftAxis.getArea().right;
		mGraph.getArea().right = mRightAxis.getArea().left;
		
		// place touch
		mTouch.getArea().top = mTitle.getArea().bottom;
		mTouch.getArea().bottom = mBottomAxis.getArea().top;
		mTouch.getArea().left = mLeftAxis.getArea().right;
		mTouch.getArea().right = mRightAxis.getArea().left;
	}
}
