/*
 * Counts the bytes read through either read method and turns the running count into a rounded-up
 * percentage of the size taken when the stream was opened, calling the callback only when that
 * percentage changes.
 */
package com.mivatec.utils;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An InputStream that reports read progress as a percentage of the bytes that were available when
 * it was opened (the file size for a FileInputStream).
 */
public class MonitoredInputStream extends FilterInputStream
{
	private ICallback mCallback;

	public interface ICallback
	{
		public void onStatus ( int progress );
	}

	private final long mSize;
	private volatile long location = 0;

	private int mProzent = -1;
	private int mPrevProzent;


	public MonitoredInputStream (InputStream in) throws IOException
	{
		super(in);
		// Whatever available() returns here is the total; if it is zero or less, no progress is
		// ever reported.
		mSize = in.available();
	}

	public void setCallback ( ICallback callback )
	{
		mCallback = callback;
	}


	protected void triggerChanged(long position)
	{
		if (mSize <= 0)
			return;
		// With a size of 200, the first byte gives ceil(0.5) = 1 percent and byte 200 gives 100.
		mProzent = (int) Math.ceil(position * 100.0 / mSize);

		if ( mPrevProzent != mProzent )
		{
			mPrevProzent = mProzent;
			if ( mCallback != null )
				mCallback.onStatus( mProzent );
		}
	}


	@Override
	public int read() throws IOException
	{
		int result = super.read();
		if (result != -1)
		{
			triggerChanged( ++location );
		}
		return result;
	}

	@Override
	public int read(byte[] buffer, int offset, int length) throws IOException
	{
		int result = super.read(buffer, offset, length);
		// A result of 0, or -1 at the end, leaves the count and the percentage unchanged.
		if ( result > 0 )
		{
			location += result;
			triggerChanged( location );
		}
		return result;
	}
}
