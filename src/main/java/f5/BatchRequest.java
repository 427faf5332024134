/*
 * A deprecated batch request whose constructor takes a transport and an initializer, stores
 * neither, and leaves requestInfos as an empty list.
 */
package f5;

import java.util.ArrayList;
import java.util.logging.Logger;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;

public final class BatchRequest {

    @Deprecated
    public BatchRequest(HttpTransport httpTransport, HttpRequestInitializer httpRequestInitializer) {
        try {
            new GenericUrl("https://www.googleapis.com/batch");
            requestInfos = new ArrayList();
            if (httpRequestInitializer == null) {

            } else {

            }
        } catch (Throwable th) {
            // Rethrows the caught throwable unchanged, so any failure inside the constructor
            // reaches the caller as is.
            throw th;
        }
    }

    /**
     * The constructor always assigns a fresh empty list, and nothing in this class adds to it.
     */
    public final ArrayList requestInfos;

    static {
        // Looks up a logger named after this class once, when the class is initialized.
        Logger.getLogger(BatchRequest.class.getName());
    }

    public static final class RequestInfo<T, E> {
    }
}
