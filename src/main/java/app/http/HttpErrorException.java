package app.http;

import java.io.IOException;

/** A server answered with an error status; responseBody is its answer (FileErrorLogger logs it as JSON). */
public class HttpErrorException extends IOException {
    public final int statusCode;
    public final String responseBody;

    public HttpErrorException(int statusCode, String responseBody) {
        super("HTTP " + statusCode);
        this.statusCode = statusCode;
        this.responseBody = responseBody;
    }
}
