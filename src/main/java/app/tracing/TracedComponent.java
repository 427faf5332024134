/*
 * Delegates creation to the wrapped component's original factory while a trace section named
 * traceName is open, so the time spent building the instance shows under that name in system
 * traces. TracedComponentRegistrar creates one of these for each named component.
 */
package app.tracing;

import android.os.Trace;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;

// Wraps a component's factory so that each creation runs inside a named trace section
public final class TracedComponent implements ComponentFactory {
    public final String traceName;
    public final Component component;

    public TracedComponent(String traceName, Component component) {
        this.traceName = traceName;
        this.component = component;
    }

    @Override
    public final Object create(ComponentContainer container) {
        try {
            Trace.beginSection(traceName);
            // The wrapped component's own factory does the work, not this object, so the real
            // construction logic is unchanged.
            return component.getFactory().create(container);
        } finally {
            // Ending the section in finally keeps begin and end balanced even when the factory
            // throws, and on the same thread, as Trace requires.
            Trace.endSection();
        }
    }
}
