/*
 * ClassInspector subclass whose static block calls AnnotatedParam.construct four times, each
 * pairing ClassType.of with a new AnnotatedClass of the same class and a null config, so no
 * settings prepare call happens. boolean.class, int.class and long.class are the primitive Class
 * objects, distinct from Boolean.class, Integer.class and Long.class.
 */
package annotations;

import types.ClassType;
import util.LruCache;

import java.io.Serializable;

/**
 * Builds descriptions of String, boolean, int and long when the class is loaded.
 */
public final class PrimitiveTypes extends ClassInspector
    implements Serializable
{
    static {
        AnnotatedParam.construct(ClassType.of(String.class), null, new AnnotatedClass(String.class));
        Class<Boolean> typeBoolean = boolean.class;
        AnnotatedParam.construct(ClassType.of(typeBoolean), null, new AnnotatedClass(typeBoolean));
        Class<Integer> typeInt = int.class;
        AnnotatedParam.construct(ClassType.of(typeInt), null, new AnnotatedClass(typeInt));
        Class<Long> typeLong = long.class;
        AnnotatedParam.construct(ClassType.of(typeLong), null, new AnnotatedClass(typeLong));
    }

    public PrimitiveTypes() {
        new LruCache(16, 64);
    }
}
