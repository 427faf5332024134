package com.mivatec.utils.social.withings.api;

import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClientRequest;
import com.google.api.client.googleapis.services.json.CommonGoogleJsonClientRequestInitializer;

import java.io.IOException;

/**
 * Initializer for {@link WithingsRequest}.
 *
 * <p>
 * Subclasses can override this class to configure the
 * {@link Withings Withings} request. See
 * {@link CommonGoogleJsonClientRequestInitializer} for a concrete example.
 * </p>
 */
public class WithingsRequestInitializer extends CommonGoogleJsonClientRequestInitializer {
 
  /**
   * Applies the common JSON request settings first, then the Withings hook.
   */
  @Override
  protected void initializeJsonRequest(AbstractGoogleJsonClientRequest<?> request)
      throws IOException {
    super.initializeJsonRequest(request);
    // Throws ClassCastException if installed on a client whose requests are not WithingsRequest.
    initializeWithingsRequest((WithingsRequest<?>) request);
  }

  /**
   * Initializes the Withings request.
   *
   * <p>
   * Default implementation does nothing. Called from
   * {@link #initializeJsonRequest(AbstractGoogleJsonClientRequest)}.
   * </p>
   *
   * @throws IOException
   */
  protected void initializeWithingsRequest(WithingsRequest<?> request) throws IOException {
  }
}
