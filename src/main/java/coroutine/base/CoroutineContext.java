/*
 * Marker type for a coroutine's context, with an empty nested Element marker.
 */
package coroutine.base;

public interface CoroutineContext {
    interface Element<E> {
    }

}
