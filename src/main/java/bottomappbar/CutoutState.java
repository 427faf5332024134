/*
 * EdgeTreatment subclass that only adds five public, mutable float fields and marks itself
 * Cloneable.
 */
package bottomappbar;

import com.google.android.material.shape.EdgeTreatment;

 public final class CutoutState extends EdgeTreatment implements Cloneable {
        public float horizontalOffset;
        public float verticalOffset;
        public float cornerRadius;
        public float fabMargin;
        public float fabDiameter;


}
