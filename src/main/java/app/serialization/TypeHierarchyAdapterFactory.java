package app.serialization;

import e7.b_2;
import x6.h_2;
import x6.s_2;
import x6.u_2;
import x6.v_2;

// Hands out the delegate adapter only for subtypes of the base type and checks
// that every value read is an instance of the requested type.
public final class TypeHierarchyAdapterFactory implements v_2 {
    public final Class baseType;
    public final u_2 delegateAdapter;

    @Override
    public final <T> u_2<T> a(h_2 gson, d7.a_2<T> type) {
        final Class<? super T> rawType = type.a;

        // Types outside the base type's hierarchy get null instead of the delegate adapter.
        if (!baseType.isAssignableFrom(rawType)) {
            return null;
        }

        // Wraps the delegate so that values read are type-checked before they are returned.
        return (u_2<T>) new u_2<Object>() {
            @Override
            public final Object a(e7.a_2 in) {
                Object instance = delegateAdapter.a(in);
                // A null result passes through unchecked; any other value must be an instance of
                // the requested raw type, or reading fails with s_2.
                if (instance != null && !rawType.isInstance(instance)) {
                    throw new s_2("Expected a " + rawType.getName()
                            + " but was " + instance.getClass().getName());
                }

                return instance;
            }

            @Override
            public final void b(b_2 out, Object value) {
                // Writes are not checked and go straight to the delegate.
                delegateAdapter.b(out, value);
            }
        };
    }

    public TypeHierarchyAdapterFactory(Class baseType, u_2 delegateAdapter) {
        this.baseType = baseType;
        this.delegateAdapter = delegateAdapter;
    }

    @Override
    public final String toString() {
        return "Factory[typeHierarchy=" + baseType.getName()
                + ",adapter=" + delegateAdapter + "]";
    }
}
