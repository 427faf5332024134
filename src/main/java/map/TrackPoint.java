package map;

/**
 * A track point of TileMapView's drawing: its position on the map bitmap and the colour resource
 * it is drawn in.
 */
public final class TrackPoint {
    public final float x;
    public final float y;
    public final int color;

    public TrackPoint(float x, float y, int color) {
        this.x = x;
        this.y = y;
        this.color = color;
    }
}
