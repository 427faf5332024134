/*
 * Context handed to value encoders so they can write a single scalar in place of an object.
 * ProtobufWriter sets the field descriptor and the skip-default flag and clears valueEncoded
 * before each call, and each add forwards to the writer under that field.
 */
package app.protobuf;

import app.descriptor.EncodingException;
import app.descriptor.FieldDescriptor;
import app.descriptor.ValueEncoderContext;

import java.io.IOException;

public final class ProtobufValueContext implements ValueEncoderContext {
    public FieldDescriptor fieldDescriptor;
    public boolean valueEncoded;
    public boolean skipDefault;
    public final ProtobufWriter writer;

    public ProtobufValueContext(ProtobufWriter writer) {
        this.valueEncoded = false;
        this.skipDefault = false;
        this.writer = writer;
    }

    @Override
    public final ValueEncoderContext add(String value) throws IOException {
        // Only one value is allowed per encoder call; a second add of either kind throws until the
        // writer resets the flag.
        if(valueEncoded) {
            throw new EncodingException("Cannot encode a second value in the ValueEncoderContext");
        }
        valueEncoded = true;
        writer.encodeValue(fieldDescriptor, value, skipDefault);
        return this;
    }

    @Override
    public final ValueEncoderContext add(boolean value) throws IOException {
        if(valueEncoded) {
            throw new EncodingException("Cannot encode a second value in the ValueEncoderContext");
        }
        valueEncoded = true;
        writer.encodeVarint(fieldDescriptor, value ? 1 : 0, skipDefault);
        return this;
    }
}
