package app.auth;

import android.annotation.TargetApi;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;

@TargetApi(8)
public final class FormParams extends HashMap<String, String> {
    /**
     * Writes the hash map as URL-encoded form data to the given buffered output stream.
     *
     * @throws IOException If it occurs.
     */

    public final void writeTo(BufferedOutputStream outputStream) throws IOException {
        // Nothing is flushed or closed here, so the caller must flush the stream.
        final DataOutputStream out = new DataOutputStream(outputStream);
        // '&' goes only between pairs, so an empty map writes nothing. Pair order follows HashMap
        // iteration, not insertion. A null value is written as empty.
        boolean writeAmp = false;
        for (String key : keySet()) {
            if (writeAmp)
                out.writeByte('&');
            out.writeBytes(HttpUtils.urlEncode(key));
            out.writeByte('=');
            out.writeBytes(HttpUtils.urlEncode(get(key)));
            writeAmp = true;
        }
    }
}
