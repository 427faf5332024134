package coroutine.base;

public interface Continuation<T> {
    /**
     *  Context of the coroutine that corresponds to this continuation.
     */
    CoroutineContext getContext();

    /**
     * The result is an untyped Object, so this one method carries any outcome.
     */
    void resumeWith(Object result);
}
