package delegates;

import kotlin.reflect.KProperty;

/**
 * Implements the core logic of a property delegate for a read/write property that calls a callback
 * function when changing its value.
 *
 * @param <V> the type of the property value.
 */
public abstract class ObservableProperty<V> {

    public V value;

    public ObservableProperty(V initialValue) {
        value = initialValue;
    }

    public final Object getValue(KProperty property) {
        return value;
    }

    /**
     * The value is replaced before onChange runs, so the callback already sees the new value. The
     * cast is unchecked, so a wrong type only fails later on use.
     */
    public final void setValue(Object newValue, KProperty property) {
        V oldValue = value;
        value = (V) newValue;
        onChange(oldValue, newValue, property);
    }

    /**
     * The callback to be called after the value has been changed.
     * @param oldValue the value before modification.
     * @param newValue the value after modification.
     * @param property the metadata for the property.
     */
    public abstract void onChange(Object oldValue, Object newValue, KProperty property);
} // ObservableProperty
