package annotations;

import binding.Introspector;

/**
 * Introspector that adds nothing of its own.
 * A shared instance is {@link #INSTANCE}.
 */
public abstract class NopIntrospector extends Introspector
{
    /**
     * Anonymous subclass, because NopIntrospector itself is abstract.
     */
    public static final NopIntrospector INSTANCE = new NopIntrospector() {};
}
