package exif;

import android.media.ExifInterface;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the orientation tag of a photo, from a file path or a stream.
 */
public final class ExifReader {

    public final ExifInterface exif;

    public ExifReader(String path) throws IOException {
        exif = new ExifInterface(path);
    }

    public ExifReader(InputStream stream) throws IOException {
        exif = new ExifInterface(stream);
    }

    /** One of the ExifInterface.ORIENTATION_* values; ORIENTATION_NORMAL when the tag is absent. */
    public int getOrientation() {
        return exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
    }
}
