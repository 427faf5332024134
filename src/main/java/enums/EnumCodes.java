package enums;

/**
 * Enum values stored as plain ints: a value is its constant's ordinal plus one, and 0 stands for
 * no value (null).
 */
public final class EnumCodes {

    /** The ordinal of a stored value; 0 (no value) throws as dereferencing a null enum would. */
    public static int ordinal(int value) {
        if (value == 0) {
            throw new NullPointerException();
        }
        return value - 1;
    }

    /** The stored values of an enum with count constants, in declaration order: 1 .. count. */
    public static int[] values(int count) {
        int[] values = new int[count];
        for (int i = 0; i < count; i++) {
            values[i] = i + 1;
        }
        return values;
    }
}
