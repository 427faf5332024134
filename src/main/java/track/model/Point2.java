/*
 * Mutable holder of three int coordinates; after construction they equal the constructor's
 * arguments.
 */
package track.model;

public final class Point2 {
    public int x;
    public int y;
    public int z;

    public Point2(int x, int y, int z) {

        super();
        this.x = -1;
        this.y = -1;
        this.z = -1;
        this.x = x;
        this.y = y;
        this.z = z;
    }

}
