/*
 * Appends text lines to a zip entry away from the caller's thread: each line is posted to handler
 * and written to zipStream there. ZipRawFileOpener opens the streams into these fields.
 * ZipTrailerWriter writes a final line, closes the streams and clears both fields. A line is
 * dropped when handler is unset or when zipStream is null at write time.
 */
package app.broadcast;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import app.sensor.model.TrackingState;

import java.io.FileOutputStream;
import java.util.zip.ZipOutputStream;

public final class TrackLogWriter {
    public final Context context;
    public HandlerThread handlerThread;
    public Handler handler;
    public ZipOutputStream zipStream = null;
    public FileOutputStream fileStream = null;

    public TrackLogWriter(Context context) {
        super();
        this.context = context;
    }

    public final void writeLine(String line) {
        Runnable runnable = new Runnable() {
            @Override
            public final void run() {
                try {
                    ZipOutputStream stream = zipStream;
                    if (stream != null) {
                        String formatted = formatLine(TrackLogWriter.this, line);
                        byte[] bytes = formatted.getBytes();
                        // Write errors are ignored, so a failed line is lost without notice.
                        stream.write(bytes);
                    }
                } catch (Exception ex) {
                    // swallow
                }
            }
        };
        Handler h = handler;
        if (h != null) {
            h.post(runnable);
        }
    }

    // Appends the line length after a '*' as a simple integrity marker.
    public static String formatLine(TrackLogWriter w, String line) {
        // Example: "5,1000,3" has 8 characters and becomes "5,1000,3*8\n". The count is in chars,
        // not encoded bytes.
        return line + "*" + line.length() + "\n";
    }

    public final void writeEventMarker(int code, long timestamp) {
        writeLine("5," + timestamp + "," + code);
    }

    public final void writeDetailRecord(long timestamp, TrackingState state) {
        TrackingState s = state;
        // The fields follow this order: latitude, longitude, start time, elapsed, satellites in
        // view, satellites used.
        String body = s.lat + "," +
                s.lon + "," +
                s.startTimeMs + "," +
                s.elapsed + "," +
                s.satellitesInView + "," +
                s.satellitesUsedInFix;
        writeLine("14," + timestamp + "," + body);
    }
}
