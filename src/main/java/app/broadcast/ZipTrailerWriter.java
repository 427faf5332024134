/*
 * Ends the raw log archive opened by ZipRawFileOpener. It appends a final "40,<timestamp>" line in
 * TrackLogWriter's format, closes both streams and clears the writer's fields. Nothing happens if
 * no archive is open.
 */
package app.broadcast;

import java.io.IOException;
import java.util.zip.ZipOutputStream;

public final class ZipTrailerWriter implements Runnable {
    public final TrackLogWriter writer;
    public final long timestamp;

    public ZipTrailerWriter(TrackLogWriter writer, long timestamp) {
        super();
        this.writer = writer;
        this.timestamp = timestamp;
    }

    @Override
    public final void run() {
        TrackLogWriter w = writer;
        try {
            ZipOutputStream zipStream = w.zipStream;
            if (zipStream != null) {
                // Example: timestamp 1234 gives the line "40,1234*7\n".
                String text = "40," + timestamp;
                try {
                    String formatted = TrackLogWriter.formatLine(w, text);
                    ZipOutputStream stream = w.zipStream;
                    byte[] bytes = formatted.getBytes();
                    stream.write(bytes);
                    w.zipStream.flush();
                } catch (IOException ex) {
                    // swallow
                } finally {
                    // The streams are closed even when the write fails. Closing the
                    // ZipOutputStream finishes the entry and the archive.
                    try {
                        w.zipStream.close();
                    } catch (IOException ex) {
                        // swallow
                    }
                    try {
                        w.fileStream.close();
                    } catch (Exception ex) {
                        // swallow
                    }
                    // Clearing both fields makes later writeLine calls drop their lines.
                    w.zipStream = null;
                    w.fileStream = null;
                }
            }
        } catch (Exception ex) {
            // swallow
        }
    }
}
