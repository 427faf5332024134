/*
 * Describes one class by its Class object, with equality and hashing tied only to that class.
 * equals accepts another object only when ClassUtils.hasClass confirms it is an AnnotatedClass,
 * then compares the two classes by identity. hashCode uses the class name, so two equal instances
 * always share a hash. members starts as an immutable empty list and nothing here fills it.
 */
package annotations;

import binding.ValueType;
import types.TypeRegistry;
import util.ClassUtils;

import java.util.Collections;
import java.util.List;

/**
 * Minimal description of a class.
 */
public final class AnnotatedClass extends AnnotatedBase
{
    /**
     * class represented by this descriptor
     */
    public final Class<?> type;
    public final List<ValueType> members;

    public AnnotatedClass(Class<?> type) {
        this.type = type;
        members = Collections.emptyList();
        TypeRegistry registry = TypeRegistry.INSTANCE;
    }

    /*
    /**********************************************************
    /* Object overrides
    /**********************************************************
     */

    @Override
    public final boolean equals(Object o) {
        if (o == this) return true;
        if (!ClassUtils.hasClass(AnnotatedClass.class, o)) return false;
        // Class objects are compared by identity, so the same class name loaded by two class
        // loaders gives unequal descriptors that still share a hash code.
        return ((AnnotatedClass) o).type == type;
    }

    @Override
    public final int hashCode() {
        return type.getName().hashCode();
    }

    @Override
    public final String toString() {
        return "[AnnotedClass "+type.getName()+"]";
    }

    /**
     * Holds creator collectors and injectables; the lists are assigned as given, not copied, so
     * later changes by the caller show through.
     */
    public static final class Creators {
        public final List<MemberCollector> creators;

        public final List<Object> injectables;

        public Creators(MemberCollector collector, List<MemberCollector> creators, List<Object> injectables) {
            this.creators = creators;
            this.injectables = injectables;
        }
    }

    static {
        new Creators(
                null,
                Collections.<MemberCollector>emptyList(),
                Collections.<Object>emptyList());
    }
}
