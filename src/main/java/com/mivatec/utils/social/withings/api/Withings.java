package com.mivatec.utils.social.withings.api;

import com.google.api.client.googleapis.services.AbstractGoogleClientRequest;
import com.google.api.client.googleapis.services.GoogleClientRequestInitializer;
import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClient;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.mivatec.utils.social.withings.api.model.ZalreTec;

import java.io.IOException;

/**
 * Withings API client built on the Google API client library, which supplies transport, request
 * initialisation and URL building.
 */
public class Withings extends AbstractGoogleJsonClient {

    /**
     * Create a new Withings client.
     *
     * @param transport     HTTP transport, which should normally be:
     *                      
     *                        <ul>
     *                      <li>Google App Engine:
     *                      {@code com.google.api.client.appengine.UrlFetchTransport}</li>
     *                      <li>Android: {@code newCompatibleTransport} from
     *                      {@code com.google.api.client.extensions.android.http.AndroidHttp}</li>
     *                      <li>Java: {@link com.google.api.client.googleapis.javanet.GoogleNetHttpTransport#newTrustedTransport()}
     *                      </li>
     *                      </ul>
     * @param jsonFactory   JSON factory, which may be:
     *                      
     *                      <ul>
     *                      <li>Jackson: {@code com.google.api.client.json.jackson.JacksonFactory}</li>
     *                      <li>Google GSON: {@code com.google.api.client.json.gson.GsonFactory}</li>
     *                      <li>Android Honeycomb or higher:
     *                      {@code com.google.api.client.extensions.android.json.AndroidJsonFactory}</li>
     *                      </ul>
     * @param httpRequestInitializer HTTP request initializer or {@code null} for none
     */
    public Withings(HttpTransport transport, JsonFactory jsonFactory, HttpRequestInitializer httpRequestInitializer) {
      // Uses the same Builder defaults as building through Builder.build().
      this(new Builder(transport, jsonFactory, httpRequestInitializer));
    }

    /**
     * @param builder builder
     */
    Withings(Builder builder) {
      super(builder);
    }
    
    /**
     * Runs the library's per-request initialisation, including any GoogleClientRequestInitializer
     * set on the Builder.
     */
    @Override
    protected void initialize(AbstractGoogleClientRequest<?> httpClientRequest) throws IOException {
      super.initialize(httpClientRequest);
    }

    /**
     * Create a request for the "measure" resource.
     *
     * @return the request
     * @throws java.io.IOException
     */
    public MeasureRequest measureRequest() throws IOException {
        // The constructor is protected, so requests are created here, where initialize runs before
        // the request is handed out.
        MeasureRequest request = new MeasureRequest();
        // Skipping this would leave the oauth query fields unset unless the caller fills them in.
        initialize(request);
        return request;
    }
  
    /**
     * Request for the "measure" resource.
     *
     * <p>The typical use is:
     * <pre>
     *   {@code Withings withings = new Withings(...);}
     *   {@code Withings.MeasureRequest measureRequest = withings.measureRequest();}
     *   {@code ZalreTec result = measureRequest.execute();}
     * </pre>
     */
    public class MeasureRequest extends WithingsRequest<ZalreTec> {
        private static final String REST_PATH = "measure";

        @com.google.api.client.util.Key("userid")
        private Long userid;
        
        @com.google.api.client.util.Key("action")
        private String action;
        
        @com.google.api.client.util.Key("startdate")
        private Long startdate;

        @com.google.api.client.util.Key("enddate")
        private Long enddate;
        
        /**
         * The request method is GET with no body, and the response is typed as ZalreTec.
         */
        protected MeasureRequest() {
            super(Withings.this, "GET", REST_PATH, null, ZalreTec.class);
        }

        public final Long getUserid() {
          return userid;
        }

        public final MeasureRequest setUserid(Long userid) {
          this.userid = userid;
          return this;
        }

        public final String getAction() {
          return action;
        }

        public final MeasureRequest setAction(String action) {
          this.action = action;
          return this;
        }        

        public final Long getStartdate() {
          return startdate;
        }

        public final MeasureRequest setStartdate(Long startdate) {
          this.startdate = startdate;
          return this;
        }

        public final Long getEnddate() {
          return enddate;
        }

        public final MeasureRequest setEnddate(Long enddate) {
          this.enddate = enddate;
          return this;
        }

        /**
         * Overridden only to keep the MeasureRequest return type for chained calls.
         */
        @Override
        public MeasureRequest set(String parameterName, Object value) {
          return (MeasureRequest) super.set(parameterName, value);
        }
    }
  

    /**
     * Builder for {@link Withings}.
     */
    public static final class Builder extends com.google.api.client.googleapis.services.json.AbstractGoogleJsonClient.Builder {

      /**
       * Returns an instance of a new builder.
       *
       * @param transport HTTP transport, which should normally be:
       *                  <ul>
       *                  <li>Google App Engine:
       *                  {@code com.google.api.client.extensions.appengine.http.UrlFetchTransport}</li>
       *                  <li>Android: {@code newCompatibleTransport} from
       *                  {@code com.google.api.client.extensions.android.http.AndroidHttp}</li>
       *                  <li>Java: {@link com.google.api.client.googleapis.javanet.GoogleNetHttpTransport#newTrustedTransport()}
       *                  </li>
       *                  </ul>
       * @param jsonFactory JSON factory, which may be:
       *                    <ul>
       *                    <li>Jackson: {@code com.google.api.client.json.jackson2.JacksonFactory}</li>
       *                    <li>Google GSON: {@code com.google.api.client.json.gson.GsonFactory}</li>
       *                    <li>Android Honeycomb or higher:
       *                    {@code com.google.api.client.extensions.android.json.AndroidJsonFactory}</li>
       *                    </ul>
       * @param httpRequestInitializer HTTP request initializer or {@code null} for none
       */
      public Builder(HttpTransport transport, JsonFactory jsonFactory,
          HttpRequestInitializer httpRequestInitializer) {
        // The root URL ends in "/" as the library requires. The empty service path puts request
        // paths directly under it. The last argument, false, turns off the legacy "data" wrapper
        // around JSON bodies.
        super(
            transport,
            jsonFactory,
            "https://wbsapi.withings.net/",
            "",
            httpRequestInitializer,
            false);
      }

      /** Builds a new instance of {@link Withings}. */
      @Override
      public Withings build() {
        // Package-private constructor, so clients are made only through the public constructor or
        // this builder.
        return new Withings(this);
      }

      /**
       * This and the following overrides only narrow the return type to Builder for chaining.
       */
      @Override
      public Builder setRootUrl(String rootUrl) {
        return (Builder) super.setRootUrl(rootUrl);
      }

      @Override
      public Builder setServicePath(String servicePath) {
        return (Builder) super.setServicePath(servicePath);
      }

      @Override
      public Builder setGoogleClientRequestInitializer(
          GoogleClientRequestInitializer googleClientRequestInitializer) {
        return (Builder) super.setGoogleClientRequestInitializer(googleClientRequestInitializer);
      }

      @Override
      public Builder setHttpRequestInitializer(HttpRequestInitializer httpRequestInitializer) {
        return (Builder) super.setHttpRequestInitializer(httpRequestInitializer);
      }

      @Override
      public Builder setApplicationName(String applicationName) {
        return (Builder) super.setApplicationName(applicationName);
      }

      @Override
      public Builder setSuppressPatternChecks(boolean suppressPatternChecks) {
        return (Builder) super.setSuppressPatternChecks(suppressPatternChecks);
      }

      @Override
      public Builder setSuppressRequiredParameterChecks(boolean suppressRequiredParameterChecks) {
        return (Builder) super.setSuppressRequiredParameterChecks(suppressRequiredParameterChecks);
      }

      @Override
      public Builder setSuppressAllChecks(boolean suppressAllChecks) {
        return (Builder) super.setSuppressAllChecks(suppressAllChecks);
      }

      /**
       * Set the {@link WithingsRequestInitializer}.
       */
      public Builder setWithingsRequestInitializer(
          WithingsRequestInitializer withingsRequestInitializer) {
        // Uses the same slot as setGoogleClientRequestInitializer, so whichever of the two is
        // called last wins.
        return (Builder) super.setGoogleClientRequestInitializer(withingsRequestInitializer);
      }
    }
 
}
