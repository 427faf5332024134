/*
 * Serves as a dynamic-proxy handler standing in for ACRA's error reporter when it cannot be used:
 * each call is logged as a warning naming the method and the reason, then ignored.
 */
package acra.support;

import androidx.fragment.app.StringConcat;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

import org.acra.ACRA;

public final class ErrorReporterHandler implements InvocationHandler {

    /**
     * Returns null for every method; the reason depends on whether this is ACRA's sender-service
     * process.
     */
    @Override
    public final Object invoke(Object proxy, Method methodString, Object[] args) {

        String reason = ACRA.isACRASenderServiceProcess() ? "in SenderService process" : "before ACRA#init (if you did call #init, check if your configuration is valid)";
        ACRA.log.w(ACRA.LOG_TAG, StringConcat.concat("ErrorReporter#", methodString.getName(), " called ", reason, ". THIS CALL WILL BE IGNORED!"));
        return null;
    }
}
