package events;

/** Event callbacks. */
public final class Events {

    /** Turns the event value it is given into its result. */
    public interface Callback {
        Object apply(Object value);
    }
}
