package app.workout2;

/**
 * One entry of the sport catalogue (SportTypes.types). The screens read the same value under
 * several names, so each value is kept under every name they use.
 */
public final class SportType {
    public final int id;
    /** Speed in m/s above which the sport counts as too fast; the speed zones are thirds of it. */
    public final double speedTooFast;
    public final int nameRes, nameResId, labelRes, name;
    public final int iconRes, iconResId;
    public final int chartIconRes;
    /** Sport.Type's order: 0 outdoors with location, 1 indoors, 2 inactive (on no tab of the sport picker). */
    public final int locationType, type, kind, tab, category;
    /** 1 for the swimming-in-a-pool entry, whose name gets the pool label; 0 for the others. */
    public final int suffixKind;
    /** The location filter's window (samples) and its stable count, see LocationFilter.configure. */
    public final int mode, subMode;
    public final boolean isPaceType;

    public SportType(int id, double speedTooFast, int nameRes, int iconRes, int chartIconRes, int locationType,
                     int mode, boolean isPaceType, int subMode) {
        this.id = id;
        this.speedTooFast = speedTooFast;
        this.nameRes = this.nameResId = this.labelRes = this.name = nameRes;
        this.iconRes = this.iconResId = iconRes;
        this.chartIconRes = chartIconRes;
        this.locationType = this.type = this.kind = this.tab = this.category = locationType;
        this.suffixKind = id == 21 ? 1 : 0;
        this.mode = mode;
        this.subMode = subMode;
        this.isPaceType = isPaceType;
    }
}
