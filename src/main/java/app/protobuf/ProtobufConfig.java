/*
 * Runtime instance of the Protobuf annotation interface that carries a field tag, so a tag can be
 * stored in a FieldDescriptor's properties without a real annotation; ProtobufWriter reads the tag
 * back from there.
 */
package app.protobuf;

import java.lang.annotation.Annotation;

public final class ProtobufConfig implements Protobuf {
    public final int tag;

    public ProtobufConfig(int tag) {
        this.tag = tag;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Protobuf)) return false;
        ProtobufConfig protobuf = (ProtobufConfig)(Protobuf)o;
        boolean result = ((tag == protobuf.tag) && IntEncoding.DEFAULT.equals(IntEncoding.DEFAULT));

        return result;
    }

    @Override
    public final int hashCode() {
        // For tag 1 the first term is 0xde0d66 ^ 1 = 0xde0d67; the second term is the same for
        // every instance, so hash codes differ only by tag.
        return (0xde0d66 ^ tag) + (IntEncoding.DEFAULT.hashCode() ^ 0x79ad669e);
    }

    @Override
    public final String toString() {
        return (
                "@com.google.firebase.encoders.proto.Protobuf"
                + "(tag="
                + tag
                + "intEncoding="
                + IntEncoding.DEFAULT
                + ")"
                );
    }

    @Override
    public final Class<? extends Annotation> annotationType() {
        return Protobuf.class;
    }
}
