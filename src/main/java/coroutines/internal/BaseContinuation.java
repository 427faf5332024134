package coroutines.internal;

import java.io.Serializable;

import coroutine.base.Continuation;

/**
 * Base of the continuations here: keeps the completion that the coroutine resumes when it ends.
 */
public abstract class BaseContinuation implements Continuation<Object>, Serializable {

    public final Continuation<Object> completion;

    public BaseContinuation(Continuation<Object> completion) {
        this.completion = completion;
    }

    @Override
    public String toString() {
        return "Continuation at " + getClass().getName();
    }
}
