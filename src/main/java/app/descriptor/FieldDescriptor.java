/*
 * Value type pairing a name with a map of properties keyed by Class; two descriptors are equal
 * when both name and map are equal, and ofName builds one whose map is empty.
 */
package app.descriptor;

import java.util.Collections;
import java.util.Map;

public final class FieldDescriptor {
    public final String name;
    public final Map<Class<?>, Object> properties;

    public FieldDescriptor(String name, Map<Class<?>, Object> properties) {
        this.name = name;
        this.properties = properties;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof FieldDescriptor)) return false;

        FieldDescriptor that = (FieldDescriptor) o;

        return name.equals(that.name) && properties.equals(that.properties);
    }

    @Override
    public final int hashCode() {
        // Combines the two parts as 31 times the name hash plus the map hash, matching the two
        // fields that equals compares.
        int result = name.hashCode();
        result = 31 * result + properties.hashCode();
        return result;
    }

    public static FieldDescriptor ofName(String name) {
        return new FieldDescriptor(name, Collections.<Class<?>, Object>emptyMap());
    }

    @Override
    public final String toString() {
        // Only the property values are printed, not their Class keys.
        return "FieldDescriptor{" +
                "name=" + name +
                ", properties=" + properties.values() +
                '}';
    }
}
