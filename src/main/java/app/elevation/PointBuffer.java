package app.elevation;

import java.util.LinkedList;

public final class PointBuffer {
    /**
     * Has no fields; the constructor allocates a LinkedList that is not kept.
     */
    public PointBuffer() {
        new LinkedList<>();
    }
}
