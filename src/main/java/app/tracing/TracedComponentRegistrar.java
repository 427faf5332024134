/*
 * Rewrites a registrar's component list so that every named component builds its instance through
 * a TracedComponent, while unnamed components pass through as given. Each call returns a new list
 * with the same length and order as the registrar's, and an empty registrar yields an empty list.
 */
package app.tracing;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentFactory;
import com.google.firebase.components.ComponentRegistrar;
import com.google.firebase.components.ComponentRegistrarProcessor;

import java.util.ArrayList;
import java.util.List;

public final class TracedComponentRegistrar implements ComponentRegistrarProcessor {
    @Override
    public final List<Component<?>> processRegistrar(ComponentRegistrar conf) {
        List<Component<?>> modifiedComponents = new ArrayList<>();

        for (Component<?> component : conf.getComponents()) {
            Component<?> newComponent = component;

            String name = newComponent.getName();
            // Without a name there is no label for a section, so the component is kept as given.
            if (name != null) {
                ComponentFactory tracedFactory = new TracedComponent(name, newComponent);
                // The result of withFactory takes the original's place in the output list.
                newComponent = component.withFactory(tracedFactory);
            }

            modifiedComponents.add(newComponent);
        }

        return modifiedComponents;
    }
}
