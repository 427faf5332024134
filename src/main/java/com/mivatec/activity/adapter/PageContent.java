/*
 * Holds the content of one share page: its type, its image scale mode, its text, its file name and
 * its status flags.
 */
package com.mivatec.activity.adapter;

import android.widget.ImageView;

public class PageContent
{
	/**
	 * Stays -1 unless the five-argument constructor supplies an id, and the six-argument
	 * constructor leaves it at this default.
	 */
	public long id = -1;
	public SharePagerAdapter2.Type type;
	public ImageView.ScaleType scaleType;
	public String text;
	public String filename;
	/**
	 * Both flags stay false unless the six-argument constructor sets them.
	 */
	public boolean unfinished;
	public boolean noInternet;
	/**
	 * No constructor sets position, so it starts at 0.
	 */
	public int position;

	public PageContent(SharePagerAdapter2.Type type, ImageView.ScaleType scaleType, String text, String filename)
	{
		this.type = type;
		this.scaleType = scaleType;
		this.text = text;
		this.filename = filename;
		this.id = -1;
	}

	public PageContent(SharePagerAdapter2.Type type, ImageView.ScaleType scaleType, String text, String filename, long id)
	{
		this.type = type;
		this.scaleType = scaleType;
		this.text = text;
		this.filename = filename;
		this.id = id;
	}

	public PageContent(SharePagerAdapter2.Type type, ImageView.ScaleType scaleType, String text, String filename, boolean unfinished, boolean noInternet)
	{
		this.type = type;
		this.scaleType = scaleType;
		this.text = text;
		this.filename = filename;
		this.unfinished = unfinished;
		this.noInternet = noInternet;
	}
	
}
