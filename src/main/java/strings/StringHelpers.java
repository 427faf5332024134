package strings;

/** Text built in parts for log lines. */
public final class StringHelpers {

    /** A builder holding prefix, number and suffix, for further appends. */
    public static StringBuilder builder(String prefix, int number, String suffix) {
        return new StringBuilder(prefix).append(number).append(suffix);
    }
}
