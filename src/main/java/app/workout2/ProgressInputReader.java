/*
 * Counts the characters read through an InputStreamReader and shows the share of totalLength as a
 * notification progress bar. On each read, the running count becomes a rounded-up percent, and the
 * notification is updated only when that whole percent changes. The listener must be the CSV
 * import service, because its notification builder, manager and id are used directly.
 */
package app.workout2;

import com.mivatec.services.ZalretecCSVImportIntentService;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public final class ProgressInputReader extends InputStreamReader
{
	public interface ImportProgressListener
	{
	}

	/**
	 * Divisor for the percent; the count it is compared with is characters, not bytes.
	 */
	public final long	totalLength;
	public long		bytesRead	= 0;
	public int			lastPercent;

	public ImportProgressListener	listener;

	public ProgressInputReader(InputStream in, long totalLength)
	{
		super(in);
		this.totalLength = totalLength;
	}

	public final void reportProgress(long read)
	{
		// Example: 150 of 1000 gives 15, and 151 gives 16 because the result is rounded up.
		int newPercent = (int) Math.ceil((read * 100d) / totalLength);

		if (lastPercent != newPercent)
		{
			lastPercent = newPercent;
			if (listener != null)
			{
				// Any listener that is not this service causes a ClassCastException here.
				ZalretecCSVImportIntentService service = (ZalretecCSVImportIntentService) listener;
				if ((service.notificationBuilder != null) && (service.notificationManager != null))
				{
					service.notificationBuilder.setProgress(100, newPercent, false);
					service.notificationBuilder.setSmallIcon(R.drawable.icon_white_transparent);
					service.notificationManager
							.notify(service.notificationId, service.notificationBuilder.build());
				}
			}
		}
	}

	@Override
	/**
	 * @return the "next character in this stream"
	 */
	public final int read() throws IOException
	{
		int result = super.read();

		if (result != -1)
		{
			// Counts one per character; -1 at end of stream is not counted.
			reportProgress(++bytesRead);
		}

		return result;
	}

	@Override
	/**
	 * @return number of characters read
	 */
	public final int read(char[] buffer) throws IOException
	{
		// Calls the superclass three-argument read directly, so these characters are counted once,
		// here.
		int read = super.read(buffer, 0, buffer.length);

		if (read > 0)
		{
			reportProgress(bytesRead += read);
		}

		return read;
	}

	@Override
	/**
	 * @return number of characters read
	 */
	public final int read(char[] buffer, int byteOffset, int byteCount) throws IOException
	{
		int read = super.read(buffer, byteOffset, byteCount);
		if (read > 0)
		{
			reportProgress(bytesRead += read);
		}

		return read;
	}
}
