package com.mivatec.utils.social.withings.api;

import android.util.JsonReader;

import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClientRequest;
import com.google.api.client.http.HttpHeaders;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Withings request.
 *
 * <p>
 * To get an instance use {@link Withings.MeasureRequest}.
 * </p>
 *
 * @param <T> type of response data
 */
public class WithingsRequest<T> extends AbstractGoogleJsonClientRequest<T> {

  private static final String TAG = WithingsRequest.class.getName();
  
  @com.google.api.client.util.Key("oauth_consumer_key")
  private String oauth_consumer_key;
  
  @com.google.api.client.util.Key("oauth_nonce")
  private String oauth_nonce;
  
  @com.google.api.client.util.Key("oauth_signature")
  private String oauth_signature;
  
  @com.google.api.client.util.Key("oauth_signature_method")
  private String oauth_signature_method;
  
  @com.google.api.client.util.Key("oauth_timestamp")
  private Long oauth_timestamp;
  
  @com.google.api.client.util.Key("oauth_token")
  private String oauth_token;
  
  /**
   * Sent in its Double text form: 1.0 appears as "oauth_version=1.0".
   */
  @com.google.api.client.util.Key("oauth_version")
  private Double oauth_version;   
  
  /**
   * @param abstractGoogleClient Withings client
   * @param requestMethod        HTTP Request method
   * @param uriTemplate          URI template for the path relative to the base URL. If it starts
   *                             with a "/" the base path from the base URL will be stripped out. The URI template
   *                             can also be a full URL. URI template expansion is done using
   *                             {@link com.google.api.client.http.UriTemplate#expand(String, String, Object, boolean)}
   * @param content              A POJO that can be serialized into JSON or {@code null} for none
   * @param responseClass        response class to parse into
   */
  public WithingsRequest(Withings abstractGoogleClient, String requestMethod, String uriTemplate,
      Object content, Class<T> responseClass) {
    super(abstractGoogleClient, requestMethod, uriTemplate, content, responseClass);
  }

  /** A Withings application consumer key for identifying application to service. */
 public final String getOauthConsumerKey() {
      return oauth_consumer_key;
  }

  /** A Withings application consumer key for identifying application to service. */
  public WithingsRequest<T> setOauthConsumerKey(String oauth_consumer_key) {
      this.oauth_consumer_key = oauth_consumer_key;
      return this;
  }

  /** A Withings application nonce for indentifying application on the service. */
  public final String getOauthNonce() {
      return oauth_nonce;
  }

  /** A Withings application nonce for indentifying application on the service. */
  public WithingsRequest<T> setOauthNonce(String oauth_nonce) {
      this.oauth_nonce = oauth_nonce;
      return this;
  }

  /** A Withings application signature for verifying application on the service. */
  public final String getOauthSignature() {
      return oauth_signature;
  }

  /** A Withings application signature for verifying application on the service. */
  public WithingsRequest<T> setOauthSignature(String oauth_signature) {
      this.oauth_signature = oauth_signature;
      return this;
  }

  /** A Withings application signature method for verifying application on the service. */
  public final String getOauthSignatureMethod() {
      return oauth_signature_method;
  }

  /** A Withings application signature method for verifying application on the service. */
  public WithingsRequest<T> setOauthSignatureMethod(String oauth_signature_method) {
      this.oauth_signature_method = oauth_signature_method;
      return this;
  }      

  /** A Withings oauth unix timestamp. */
  public final Long getOauthTimestamp() {
      return oauth_timestamp;
  }

  /** A Withings oauth unix timestamp. */
  public WithingsRequest<T> setOauthTimestamp(Long oauth_timestamp) {
      this.oauth_timestamp = oauth_timestamp;
      return this;
  }

  /** A Withings oauth token.*/
  public final String getOauthToke() {
      return oauth_token;
  }

  /** A Withings oauth token. */
  public WithingsRequest<T> setOauthToken(String oauth_token) {
      this.oauth_token = oauth_token;
      return this;
  }

  /** A Withings oauth version. */
  public final Double getOauthVersion() {
      return oauth_version;
  }

  /** A Withings oauth version. */
  public WithingsRequest<T> setOauthVersion(Double oauth_version) {
      this.oauth_version = oauth_version;
      return this;
  }  
  
  @Override
  public Withings getAbstractGoogleClient() {
    // The cast holds because the constructor only accepts a Withings client.
    return (Withings) super.getAbstractGoogleClient();
  }

  @Override
  public WithingsRequest<T> setDisableGZipContent(boolean disableGZipContent) {
    return (WithingsRequest<T>) super.setDisableGZipContent(disableGZipContent);
  }

  @Override
  public WithingsRequest<T> setRequestHeaders(HttpHeaders headers) {
    return (WithingsRequest<T>) super.setRequestHeaders(headers);
  }

  @Override
  public WithingsRequest<T> set(String parameterName, Object value) {
    return (WithingsRequest<T>) super.set(parameterName, value);
  }
  
  /**
   * Bypasses the library's JSON object parser. The cast to T is unchecked and only matches when T
   * is ZalreTec. The callback is called once per measure group that has a weight or fat value,
   * while parsing is still running.
   */
  public T execute(WithingsRequestParser.WithingParserCallback callback) throws IOException {
	   
      WithingsRequestParser parser = new WithingsRequestParser(callback);

      InputStream content;

      // The library's executeUnparsed throws HttpResponseException for a non-success status by
      // default, so only success bodies reach the parser.
      content = super.executeUnparsed().getContent();

      // The body is decoded as UTF-8 regardless of any response charset header.
      JsonReader reader = new JsonReader(new InputStreamReader(content, "UTF-8"));
      try {
    	  T result = (T)parser.readZalreTec(reader);
          return result;
      } finally {
          // Closing the reader also closes the response stream, including when parsing throws.
          reader.close();
      }
  }

  /**
   * Same parsing path as the callback variant. A null callback means model objects are built but
   * nothing is reported.
   */
  @Override
  public T execute() throws IOException {
	  
      InputStream content;

      content = super.executeUnparsed().getContent();
      
      WithingsRequestParser parser = new WithingsRequestParser(null);
      
      JsonReader reader = new JsonReader(new InputStreamReader(content, "UTF-8"));
      try {
          T result = (T)parser.readZalreTec(reader);
          return result;
      } finally {
          reader.close();
      }
  }
}
