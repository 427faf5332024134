package app.net.google;

import com.google.api.client.googleapis.batch.BatchCallback;
import com.google.api.client.googleapis.json.GoogleJsonErrorContainer;

/**
 * Batch element whose error responses are read as {@link GoogleJsonErrorContainer}.
 *
 * @param <T> the type of a successful response
 */
public abstract class GoogleErrorHandler<T> implements BatchCallback<T, GoogleJsonErrorContainer> {
}
