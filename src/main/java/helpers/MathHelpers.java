package helpers;

/** Splitting a duration into units. */
public final class MathHelpers {

    /** What is left of total after whole units of wholeUnit, counted in unit: e.g. minutes after hours. */
    public static double remainderDiv(int whole, double wholeUnit, double total, double unit) {
        return (total - whole * wholeUnit) / unit;
    }
}
