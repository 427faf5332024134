package app.chart.view;

/**
 * A stretch of a series between two samples: both primary values (start, end) first, then both
 * secondary values.
 */
public final class LineSegment {
    public final double primaryStart;
    public final double primaryEnd;
    public final double secondaryStart;
    public final double secondaryEnd;

    public LineSegment(double primaryStart, double primaryEnd, double secondaryStart, double secondaryEnd) {
        this.primaryStart = primaryStart;
        this.primaryEnd = primaryEnd;
        this.secondaryStart = secondaryStart;
        this.secondaryEnd = secondaryEnd;
    }
}
