/*
 * Adds bearer tokens to HTTP requests: initialize gives each request its own TokenAuthenticator as
 * both interceptor and unsuccessful-response handler. Before each execution the interceptor
 * fetches a token for accountName and scope through GoogleAuthUtil and sets the Authorization
 * header. On the first 401 response the handler clears that token from the cache and asks for a
 * retry, which runs the interceptor again to get a fresh token. Auth failures are rethrown as this
 * package's IOException subclasses.
 */
package auth;

import android.accounts.AccountManager;
import android.content.Context;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.GooglePlayServicesAvailabilityException;
import com.google.android.gms.auth.UserRecoverableAuthException;

import java.io.IOException;

import com.google.api.client.http.HttpExecuteInterceptor;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpStatusCodes;
import com.google.api.client.http.HttpUnsuccessfulResponseHandler;

public final class AuthTokenProvider implements HttpRequestInitializer {

    /**
     * Read on every token fetch, so it must be set before any request executes.
     */
    public String accountName;
    public final Context context;
    public final String scope;

    public AuthTokenProvider(Context context, String scope) {
        AccountManager.get(context);
        this.context = context;
        this.scope = scope;
    }

    /**
     * Installs a token authenticator as the request's interceptor and response handler.
     */
    @Override
    public final void initialize(HttpRequest request) {
        // A new authenticator per request keeps retried and token per request, so one request's
        // retry does not use up another's.
        TokenAuthenticator authenticator = new TokenAuthenticator();
        request.setInterceptor(authenticator);
        request.setUnsuccessfulResponseHandler(authenticator);
    }

    /**
     * Fetches token from Google Play Services. Not safe for use on main thread.
     */
    public final String fetchToken() throws IOException, GoogleAuthException {
        return GoogleAuthUtil.getToken(context, accountName, scope);
    }

    public final class TokenAuthenticator implements HttpExecuteInterceptor, HttpUnsuccessfulResponseHandler {
        public boolean retried;
        public String token;

        @Override
        public void intercept(HttpRequest request) throws IOException {
            // Catch order matters: the availability exception is a UserRecoverableAuthException,
            // which is a GoogleAuthException. Catching the narrower types first gives each its own
            // wrapper.
            try {
                token = fetchToken();
                request.getHeaders().setAuthorization("Bearer " + token);
            } catch (GooglePlayServicesAvailabilityException playEx) {
                throw new PlayServicesAuthException(playEx);
            } catch (UserRecoverableAuthException userAuthEx) {
                throw new RecoverableAuthException(userAuthEx);
            } catch (GoogleAuthException authEx) {
                throw new AuthIOException(authEx);
            }
        }

        @Override
        public boolean handleResponse(HttpRequest request, HttpResponse response, boolean supportsRetry) throws IOException {
            try {
                // Allows one retry. A second 401, or any other failing status, returns false so
                // the failure goes back to the caller.
                if (response.getStatusCode() == HttpStatusCodes.STATUS_CODE_UNAUTHORIZED && !retried) {
                    retried = true;
                    // Clears the token fetched by the last intercept on this same request, so the
                    // retry cannot reuse it.
                    GoogleAuthUtil.clearToken(context, token);
                    return true;
                }
            } catch (GoogleAuthException authEx) {
                throw new AuthIOException(authEx);
            }
            return false;
        }
    }
}
