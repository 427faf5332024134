/*
 * Event subclass carrying a required payload at default priority and no code, with getters
 * overridden to return these fields and an equals that accepts any Event whose getters match.
 */
package app.events.model;

import com.google.android.datatransport.Event;
import com.google.android.datatransport.Priority;

public final class PrioritizedEvent<T> extends Event<T> {

    /**
     * Always null, since the only constructor sets no code.
     */
    public final Integer code;
    public final T payload;
    public final Priority priority;


    /**
     * Instantiates a new Event data.
     *
     * @param payload the payload
     */
    public PrioritizedEvent(T payload) {
        this.code = null;
        // A null payload is refused up front because equals and hashCode dereference it.
        if (payload == null) {
            throw new NullPointerException("Null payload");
        }
        this.payload = payload;
        this.priority = Priority.DEFAULT;
    }

    @Override
    public final boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        // Any Event counts, not only this class; it is compared through its getters.
        if (o instanceof Event) {
            Event<?> that = (Event<?>) o;
            // Null-safe code check: two null codes match, while a null against a non-null code
            // does not.
            return (this.code == null ? that.getCode() == null : this.code.equals(that.getCode()))
                    && this.payload.equals(that.getPayload())
                    && this.priority.equals(that.getPriority());
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Starts at 1, then for each of code (0 when null), payload and priority multiplies by
        // 1000003 and XORs in its hash.
        int h$ = 1;
        h$ *= 1000003;
        h$ ^= (code == null) ? 0 : code.hashCode();
        h$ *= 1000003;
        h$ ^= payload.hashCode();
        h$ *= 1000003;
        h$ ^= priority.hashCode();
        return h$;
    }

    @Override
    public final Integer getCode() {
        return code;
    }

    @Override
    public final T getPayload() {
        return payload;
    }

    @Override
    public final Priority getPriority() {
        return priority;
    }

    @Override
    public final String toString() {
        return "Event{"
                + "code=" + code
                + ", payload=" + payload
                + ", priority=" + priority + '}';
    }

}
