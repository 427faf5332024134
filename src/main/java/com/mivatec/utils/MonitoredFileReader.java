/*
 * Wraps FileReader to report read progress as a whole percentage of the file length, calling the
 * callback only when that percentage changes. Each read overload adds the characters returned to a
 * running position and passes it to triggerChanged.
 */
package com.mivatec.utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

public class MonitoredFileReader extends FileReader
{
	private ICallback mCallback;

	public interface ICallback
	{
		public void onStatus ( int progress );
	}

	private long mFilesize;
	/**
	 * Counts characters while file.length() counts bytes, so multi-byte text can end below 100
	 * percent.
	 */
	private volatile long location = 0;

	private int mProzent = -1;
	private int mPrevProzent;


	public MonitoredFileReader (File file) throws FileNotFoundException
	{
		super(file);
		mFilesize = file.length();
	}

	public void setCallback ( ICallback callback )
	{
		mCallback = callback;
	}


	public int getProgress ()
	{
		return mProzent;
	}


	protected void triggerChanged(long position)
	{
		// Rounds up, so reading 1 of 1000 units already reports 1.
		mProzent = (int) Math.ceil(position * 100.0 / mFilesize);

		// mPrevProzent starts at 0, so a first result of 0 percent is not reported.
		if ( mPrevProzent != mProzent )
		{
			mPrevProzent = mProzent;
			if ( mCallback != null )
				mCallback.onStatus( mProzent );
		}
	}


	public int read() throws IOException
	{
		int result = super.read();
		if (result != -1)
		{
			// Post-increment passes the position before this character, so the first character
			// yields 0 percent.
			triggerChanged( location++ );
		}
		return result;
	}

	public int read(char[] buffer) throws IOException
	{
		int result = super.read(buffer, 0, buffer.length);
		
		if( result > 0 )
		{
			location += result;
			triggerChanged( location );
		}
		
		return result;
	}


	public int read(char[] buffer, int offset, int length) throws IOException
	{
		int result = super.read(buffer, offset, length);
		if ( result > 0 )
		{
			location += result;
			triggerChanged( location );
		}
		return result;
	}
}
