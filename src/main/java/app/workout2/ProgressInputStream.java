/*
 * Counts the bytes passing through a filtered stream and reports a rounded-up percent of the
 * expected total whenever that percent changes. read, skip, mark and reset all keep the running
 * count in step with the stream position, so a rewind can report a lower percent.
 */
package app.workout2;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class ProgressInputStream extends FilterInputStream
{
	public final long		totalLength;
	/**
	 * Byte count saved by mark, restored by reset.
	 */
	public long			markPosition	= 0;
	public long			bytesRead		= 0;

	public boolean			progressEnabled	= false;
	public int				percent;

	public interface ProgressListener
	{
		public void onProgress(int percent);
	}

	public ProgressListener	listener;

	public ProgressInputStream(InputStream in, long total)
	{
		super(in);
		this.totalLength = total;
		progressEnabled = true;
	}

	public final void reportProgress(long position)
	{
		if (progressEnabled)
		{
			// Example: 250 of 1000 bytes gives 25, and 251 gives 26.
			int newPercent = (int) Math.ceil(position * 100.0d / totalLength);
			if (percent != newPercent)
			{
				percent = newPercent;
				if (listener != null)
				{
					listener.onProgress(newPercent);
				}
			}
		}
	}

	@Override
	public final void mark(int readlimit)
	{
		super.mark(readlimit);
		// Records the count so reset can move it back to this point.
		markPosition = bytesRead;
	}

	@Override
	public final int read() throws IOException
	{
		int result = super.read();
		if (result != -1)
		{
			reportProgress(++bytesRead);
		}
		return result;
	}

	@Override
	public final void reset() throws IOException
	{
		super.reset();
		// After a rewind, the percent is reported again and may be lower than before.
		if (bytesRead != markPosition)
		{
			bytesRead = markPosition;
			reportProgress(bytesRead);
		}
	}

	@Override
	public final long skip(long byteCount) throws IOException
	{
		long skipped = super.skip(byteCount);

		if (skipped > 0)
		{
			bytesRead += skipped;
			reportProgress(bytesRead);
		}

		return skipped;
	}

	/**
	 * FilterInputStream.read(byte[]) calls this three-argument read, so that path is counted here
	 * as well.
	 */
	@Override
	public final int read(byte[] buffer, int byteOffset, int byteCount) throws IOException
	{
		int read = super.read(buffer, byteOffset, byteCount);
		if (read > 0)
		{
			bytesRead += read;
			reportProgress(bytesRead);
		}

		return read;
	}

}
