package app.serialization;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

// Hands out the delegate adapter only for subtypes of the base type and checks
// that every value read is an instance of the requested type.
public final class TypeHierarchyAdapterFactory implements TypeAdapterFactory {
    public final Class baseType;
    public final TypeAdapter delegateAdapter;

    @Override
    public final <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
        final Class<? super T> rawType = type.getRawType();

        // Types outside the base type's hierarchy get null instead of the delegate adapter.
        if (!baseType.isAssignableFrom(rawType)) {
            return null;
        }

        // Wraps the delegate so that values read are type-checked before they are returned.
        return (TypeAdapter<T>) new TypeAdapter<Object>() {
            @Override
            public final Object read(JsonReader in) throws IOException {
                Object instance = delegateAdapter.read(in);
                // A null result passes through unchecked; any other value must be an instance of
                // the requested raw type, or reading fails with JsonSyntaxException.
                if (instance != null && !rawType.isInstance(instance)) {
                    throw new JsonSyntaxException("Expected a " + rawType.getName()
                            + " but was " + instance.getClass().getName());
                }

                return instance;
            }

            @Override
            public final void write(JsonWriter out, Object value) throws IOException {
                // Writes are not checked and go straight to the delegate.
                delegateAdapter.write(out, value);
            }
        };
    }

    public TypeHierarchyAdapterFactory(Class baseType, TypeAdapter delegateAdapter) {
        this.baseType = baseType;
        this.delegateAdapter = delegateAdapter;
    }

    @Override
    public final String toString() {
        return "Factory[typeHierarchy=" + baseType.getName()
                + ",adapter=" + delegateAdapter + "]";
    }
}
