package elevation;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Helper class to read the HGT files
 *
 * The ELEVATION TILE DATA are read from the HGT files with elevation information.
 */
public final class HgtTile
{
	/**
	 * @param f the opened HGT file
	 */
	public HgtTile(final RandomAccessFile f)
	{
		file = f;
	}

	/**
	 * @param lon longitude
	 * @param lat latitude
	 *
	 * @return null if elevation is NOT available
	 *
	 * @throws IOException
	 */
	public Double interpolate(final Double lon, final Double lat) throws IOException
	{
		int gridSize = 0;

		// check internal variables
		if ((file == null) || (lon == null) || (lat == null))
		{
			return null;
		}

		var lonInteger = (int) lon.doubleValue();
		var latInteger = (int) lat.doubleValue();

		// real lon/lat
		var lonReal = lon;
		var latReal = lat;

		// rest the lon bottom left value
		if (lon < 0)
		{
			// Casting truncates toward zero, so for a negative value the tile's west edge is one
			// lower. For example, lon -3.25 gives lonInteger 4 and lonReal -3.25 + 8 = 4.75, which
			// leaves a fraction of 0.75 east of -4.
			lonInteger--;
			lonInteger *= -1;
			lonReal = lonReal + lonInteger + lonInteger;
		}

		// rest the lat bottom left value
		if (lat < 0)
		{
			latInteger--;
			latInteger *= -1;
			latReal = latReal + latInteger + latInteger;
		}

		// A tile holds (gridSize + 1) squared big-endian 16-bit samples, so 1201 * 1201 * 2 or
		// 3601 * 3601 * 2 bytes; any other length is rejected.
		final long fileLength = file.length();

		// switch between SRTM3 and SRTM1 sized
		if (fileLength == 1201 * 1201 * 2)
		{
			gridSize = SIZE_SRTM3;
		}
		else if (fileLength == 3601 * 3601 * 2)
		{
			gridSize = SIZE_SRTM1;
		}
		else
		{
			throw new IOException ("Elevation tile " + file + " has invalid size " + fileLength);
		}

		// A whole negative coordinate gives a fraction of 1.0 (lon -3.0 yields 5 - 4), so the
		// index reaches gridSize and is clamped to the last cell below.
		var offsetX = (int) ((lonReal - lonInteger) * gridSize);
		var offsetY = (int) ((latReal - latInteger) * gridSize);

		// readjust offset for upper coords
		if (offsetX >= gridSize)
		{
			offsetX = gridSize - 1;
		}
		if (offsetY >= gridSize)
		{
			offsetY = gridSize - 1;
		}

		final double dx = lonReal - lonInteger;
		final double dy = latReal - latInteger;

		// the 4 nearest cells
		double eleBottomLeft, eleBottomRight, eleTopLeft, eleTopRight;

		// offset for right and left values
		final var offSetUp = gridSize - offsetY;

		// Rows are stored north first, so the top sample sits in row gridSize - offsetY - 1. With
		// SRTM3 and offsetY 0 the cell spans rows 1199 and 1200, and offsetX + 1 never passes the
		// last column.
		final var off1 = ((offSetUp - 1) * (gridSize + 1) + offsetX) * 2;		// up left
		final var off2 = ((offSetUp) * (gridSize + 1) + offsetX) * 2;			// down left
		final var off3 = ((offSetUp - 1) * (gridSize + 1) + offsetX) * 2 + 2;	// up right
		final var off4 = ((offSetUp) * (gridSize + 1) + offsetX) * 2 + 2;		// down right

		file.seek(off1);
		eleTopLeft = file.readShort();

		file.seek(off2);
		eleBottomLeft = file.readShort();

		file.seek(off3);
		eleTopRight = file.readShort();

		file.seek(off4);
		eleBottomRight = file.readShort();

		// A sample below -15000 counts as void; the result is then the flat average of the valid
		// corners, or null when all four are void.
		boolean useFastInterpolation = true;

		// check for 'void data' pixel
		if ((eleTopLeft < -15000) || (eleBottomLeft < -15000) || (eleTopRight < -15000) || (eleBottomRight < -15000))
		{
			// use the average of all valid values if there's at least one
			var sum = 0.0;
			var valid = 0;
			if (eleTopLeft >= -15000)
			{
				sum += eleTopLeft;
				valid++;
			}
			if (eleBottomLeft >= -15000)
			{
				sum += eleBottomLeft;
				valid++;
			}
			if (eleTopRight >= -15000)
			{
				sum += eleTopRight;
				valid++;
			}
			if (eleBottomRight >= -15000)
			{
				sum += eleBottomRight;
				valid++;
			}
			if (valid > 0)
			{
				eleTopLeft = sum / valid;
				useFastInterpolation = false;
			}
			else
			{
				return null;
			}
		}

		// Use Bilinear interpolation
		double eleInterpolated;
		final var gridStep = 1.0d / gridSize;
		if (useFastInterpolation)
		{
			// The factor is the position inside the cell, from 0 to 1. The bottom-to-top blend is
			// done first on both columns, then left to right.
			final var interpolatedA = eleBottomLeft - (eleBottomLeft - eleTopLeft) * (dy - offsetY * gridStep) / gridStep;
			final var interpolatedB = eleBottomRight - (eleBottomRight - eleTopRight) * (dy - offsetY * gridStep) / gridStep;
			eleInterpolated = interpolatedA - (interpolatedA - interpolatedB) * (dx - offsetX * gridStep) / gridStep;
		}
		else
		{
			eleInterpolated = eleTopLeft;
		}
		return eleInterpolated;
	}

	/** the normal low resolution grid is srtm3 */
	private static final int SIZE_SRTM3 = 1200;

	/** the high resolution grid is srtm1 */
	private static final int SIZE_SRTM1 = 3600;

	/* we have one RandomAccessFile for every HGT file */
	public final RandomAccessFile file;
}
