package bottomappbar;

import shape.EdgeOutline;

 /**
  * Mutable holder of float geometry values; declares no methods.
  */
 public final class CutoutState extends EdgeOutline implements Cloneable {
        public float horizontalOffset;
        public float verticalOffset;
        public float cornerRadius;
        public float fabMargin;
        public float fabDiameter;


}
