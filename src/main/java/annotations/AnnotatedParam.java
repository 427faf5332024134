/*
 * Pairs a ValueType with a list of annotations on top of TypeDescription. When settings are given,
 * the constructor calls prepare on them. construct passes an immutable empty annotation list, and
 * a null config skips the prepare call.
 */
package annotations;

import binding.TypeDescription;
import binding.ValueType;
import config.MapperSettings;

import java.util.Collections;
import java.util.List;

public final class AnnotatedParam extends TypeDescription {
    public List<Object> annotations;

    public AnnotatedParam(MapperSettings<?> config, ValueType propertyName, AnnotatedClass owner, List<Object> annotations) {
        super(propertyName);
        if (config != null) {
            config.prepare();
        }

        this.annotations = annotations;
    }

    public static AnnotatedParam construct(ValueType propertyName, MapperSettings config, AnnotatedClass owner) {
        return new AnnotatedParam(config, propertyName, owner, Collections.emptyList());
    }
}
