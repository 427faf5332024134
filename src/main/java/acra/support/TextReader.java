/*
 * Reads a whole stream as text, optionally within a time budget, then trims the result by line.
 * readText either decodes the stream to its end as UTF-8 or, when timeoutMillis is set, keeps only
 * bytes that arrive before the deadline; both ways close the stream. Lines are then kept only if
 * filter accepts them, and only the last lineLimit survive, rejoined with LF.
 */
package acra.support;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.io.CloseableKt;
import kotlin.io.TextStreamsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlin.text.Regex;

public final class TextReader {
    /**
     * Splits on LF with an optional CR before it, so CRLF text comes back joined with LF only.
     */
    public static final Regex lineSplitter = new Regex("\\r?\\n");
    public Function1<? super String, Boolean> filter;
    /**
     * -1 means no limit; any other value keeps only that many trailing lines.
     */
    public int lineLimit;

    public final InputStream inputStream;

    /**
     * -1 means read to end of stream with no deadline; any other value is a budget in milliseconds
     * from the start of readText.
     */
    public int timeoutMillis;

    public TextReader(InputStream inputStream) {
        super();
        Intrinsics.checkNotNullParameter(inputStream, "inputStream");
        this.inputStream = inputStream;
        this.lineLimit = -1;

        this.timeoutMillis = -1;
        this.filter = null;
    }

    public TextReader(File file) throws FileNotFoundException {
        this(new FileInputStream(file));

    }

    /**
     * Both branches close inputStream before returning, so a second call reads from a closed
     * stream.
     */
    public final String readText() throws IOException {
        String text;
        int timeout = this.timeoutMillis;
        InputStream stream = this.inputStream;
        if (timeout == -1) {
            InputStreamReader inputStreamReader = new InputStreamReader(stream, Charsets.UTF_8);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader, 8192);
            try {
                text = TextStreamsKt.readText(bufferedReader);
            } catch (Throwable e) {
                CloseableKt.closeFinally(bufferedReader, e);
                throw e;
            }
            CloseableKt.closeFinally(bufferedReader, null);
        } else {
            long deadline = System.currentTimeMillis() + timeout;
            try {

                InputStream input = stream;
                ByteArrayOutputStream output = new ByteArrayOutputStream();

                byte[] buffer = new byte[8192];

                while (true) {
                    int bytesRead = 0;
                    // fill the buffer with whatever is available until the deadline passes
                    while (System.currentTimeMillis() < deadline && bytesRead < 8192) {

                        // Requests only what available() reports, so read does not wait for data;
                        // when nothing is available it reads 0 bytes and the loop keeps polling
                        // until the deadline.
                        int n = input.read(buffer, bytesRead, Math.min(input.available(), 8192 - bytesRead));
                        if (n == -1) {
                            break;
                        }
                        bytesRead += n;
                    }
                    output.write(buffer, 0, bytesRead);
                    // A full 8192-byte chunk means more may follow, so the outer loop reads
                    // another; a shorter chunk, from end of stream or the deadline, ends reading.
                    // Example: 20000 available bytes arrive as 8192, 8192, then 3616.
                    if (bytesRead < 8192) {
                        text = output.toString();
                        break;
                    }
                }
            } catch (Throwable e) {
                CloseableKt.closeFinally(stream, e);
                throw e;
            }
            CloseableKt.closeFinally(stream, null);
            Intrinsics.checkNotNullExpressionValue(text, "inputStream.use { input \u2026tput.toString()\n        }");
        }
        Function1<? super String, Boolean> lineFilter = this.filter;
        Regex splitter = lineSplitter;
        // Example: text "a\nb\r\nc" with lineLimit 2 and no filter gives "b\nc".
        if (lineFilter != null) {
            Iterable lines = splitter.split(text, 0);
            ArrayList filtered = new ArrayList();
            for (Object line : lines) {
                if (!((Boolean) ((Function1) lineFilter).invoke(line)).booleanValue()) continue;
                filtered.add(line);
            }
            // The limit counts lines that passed the filter, not lines of the input.
            int n = this.lineLimit;
            text = String.join("\n", n != -1 ? CollectionsKt.takeLast(filtered, n) : filtered);
        } else if (this.lineLimit != -1) {
            List lines = splitter.split(text, 0);
            text = String.join("\n", CollectionsKt.takeLast(lines, this.lineLimit));
        }
        return text;
    }
}
