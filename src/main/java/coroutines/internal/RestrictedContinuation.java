/*
 * Pins a continuation to the empty coroutine context: construction rejects a non-null completion
 * with any other context, and getContext always returns that singleton.
 */
package coroutines.internal;

import coroutine.base.Continuation;
import coroutine.base.CoroutineContext;
import coroutine.base.EmptyCoroutineContext;

public abstract class RestrictedContinuation extends BaseContinuation {

    public RestrictedContinuation(Continuation<Object> completion) {
        super(completion);

        // Compared by identity, so only the INSTANCE singleton passes; a null completion skips the
        // check.
        if (completion != null && !(completion.getContext() == EmptyCoroutineContext.INSTANCE)) {
            throw new IllegalArgumentException("Coroutines with restricted suspension must have EmptyCoroutineContext".toString());
        }
    }

    @Override
    public final CoroutineContext getContext() {
        return EmptyCoroutineContext.INSTANCE;
    }
}
