/*
 * Writes field values in protobuf wire format to the out stream. encodeValue picks a wire type
 * from the value's runtime type and writes the key tag << 3 | wireType before the payload. Objects
 * go through encodeNested, which calls their ObjectEncoder back into this writer behind a length
 * prefix. Because encodeNested temporarily swaps out, every write must go through that field.
 */
package app.protobuf;

import androidx.fragment.app.StringConcat;
import app.descriptor.EncodingException;
import app.descriptor.FieldDescriptor;
import app.descriptor.ObjectEncoder;
import app.descriptor.ObjectEncoderContext;
import app.descriptor.ValueEncoder;
import app.util.StringUtils2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.Map;

public final class ProtobufWriter implements ObjectEncoderContext {
    /**
     * Tags 1 and 2, used by MapEntryEncoder for a map entry's key and value.
     */
    public static final FieldDescriptor KEY_DESCRIPTOR;
    public static final FieldDescriptor VALUE_DESCRIPTOR;
    public static final Charset UTF_8;
    public static final MapEntryEncoder MAP_ENTRY_ENCODER;
    public final Map<Class<?>, ObjectEncoder<?>> objectEncoders;
    public final ObjectEncoder<Object> fallbackEncoder;
    public final ProtobufValueContext valueContext;

    /**
     * Reads the field number from the ProtobufConfig stored under Protobuf.class; a descriptor
     * without one throws EncodingException.
     */
    public static int getTag(FieldDescriptor field) {
        Protobuf protobuf = (Protobuf)field.properties.get(Protobuf.class);
        if(protobuf == null) {
            throw new EncodingException("Field has no @Protobuf config");
        }
        return ((ProtobufConfig)protobuf).tag;
    }

    public final Map<Class<?>, ValueEncoder<?>> valueEncoders;
    public OutputStream out;

    public ProtobufWriter(ByteArrayOutputStream byteArrayOutputStream, Map<Class<?>, ObjectEncoder<?>> objectEncoders, Map<Class<?>, ValueEncoder<?>> valueEncoders, ObjectEncoder<Object> fallbackEncoder) {
        this.valueContext = new ProtobufValueContext(this);
        this.out = byteArrayOutputStream;
        this.objectEncoders = objectEncoders;
        this.valueEncoders = valueEncoders;
        this.fallbackEncoder = fallbackEncoder;
    }

    @Override
    public final ObjectEncoderContext add(FieldDescriptor field, Object value) throws IOException {
        // Object fields omit defaults: null, empty strings or byte arrays, zero numbers, false and
        // empty nested messages.
        encodeValue(field, value, true);
        return this;
    }

    public final ProtobufWriter encodeValue(FieldDescriptor field, Object value, boolean skipDefault) throws IOException {
        if(value == null) {
            return this;
        }
        // Built-in types are matched before the registries, so an encoder registered for String or
        // Integer is never consulted here.
        if(value instanceof CharSequence) {
            CharSequence sequence = (CharSequence)value;
            if(skipDefault && sequence.length() == 0) {
                return this;
            }
            // Wire type 2: tag 1 and "hi" give 0x0A, then 0x02, then the UTF-8 bytes; the length
            // counts bytes, not chars.
            writeVarint32(ProtobufWriter.getTag(field) << 3 | 2);
            byte[] wrappedBytes = sequence.toString().getBytes(UTF_8);
            writeVarint32(wrappedBytes.length);
            out.write(wrappedBytes);
            return this;
        }
        if(value instanceof Collection) {
            // Each element becomes its own field under the same tag. skipDefault is false, so zero
            // or empty elements are kept, while null ones are dropped.
            for(Object item : (Collection<?>)value) {
                encodeValue(field, item, false);
            }
            return this;
        }
        if(value instanceof Map) {
            // Each entry becomes a nested message under this tag holding the key (tag 1) and the
            // value (tag 2); false keeps an entry even when its body is empty.
            for(Object entry : ((Map<?, ?>)value).entrySet()) {
                encodeNested(MAP_ENTRY_ENCODER, field, entry, false);
            }
            return this;
        }
        // Double and Float are tested before Number so they get the little-endian fixed wire types
        // 1 (8 bytes) and 5 (4 bytes).
        if(value instanceof Double) {
            double doubleValue = ((Double)value).doubleValue();

            // -0.0 equals 0.0 and is skipped; NaN never equals anything, so it is written.
            if(!skipDefault || doubleValue != 0.0) {
                writeVarint32(ProtobufWriter.getTag(field) << 3 | 1);
                out.write(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putDouble(doubleValue).array());
            }

            return this;
        }
        if(value instanceof Float) {
            float floatValue = ((Float)value).floatValue();

            if(!skipDefault || floatValue != 0.0F) {
                writeVarint32(ProtobufWriter.getTag(field) << 3 | 5);
                out.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putFloat(floatValue).array());
            }

            return this;
        }
        if(value instanceof Number) {
            // Remaining numbers go through longValue as wire type 0; a negative value is
            // sign-extended and takes ten bytes.
            long longValue = ((Number)value).longValue();

            if(!skipDefault || longValue != 0L) {
                Protobuf protobuf = (Protobuf)field.properties.get(Protobuf.class);
                if(protobuf == null) {
                    throw new EncodingException("Field has no @Protobuf config");
                }
                int tag = ((ProtobufConfig)protobuf).tag;
                writeVarint32(tag << 3);
                writeVarint64(longValue);
            }

            return this;
        }
        if(value instanceof Boolean) {
            boolean booleanValue = ((Boolean)value).booleanValue();
            encodeVarint(field, booleanValue ? 1 : 0, skipDefault);
            return this;
        }
        if(value instanceof byte[]) {
            byte[] bytesToWrite = (byte[])value;
            if(skipDefault && bytesToWrite.length == 0) {
                return this;
            }
            writeVarint32(ProtobufWriter.getTag(field) << 3 | 2);
            writeVarint32(bytesToWrite.length);
            out.write(bytesToWrite);
            return this;
        }
        // Registries match the exact runtime class, and an object encoder wins over a value
        // encoder for the same class.
        ObjectEncoder objectEncoder = objectEncoders.get(value.getClass());
        if(objectEncoder != null) {
            encodeNested(objectEncoder, field, value, skipDefault);
            return this;
        }
        ValueEncoder valueEncoder = valueEncoders.get(value.getClass());
        if(valueEncoder != null) {
            // The shared context is reset here so the value encoder can write one scalar under
            // this field with the caller's skipDefault.
            ProtobufValueContext context = valueContext;
            context.valueEncoded = false;
            context.fieldDescriptor = field;
            context.skipDefault = skipDefault;
            valueEncoder.encode(value, context);
            return this;
        }
        // A ProtoEnum is written as its getNumber and a plain Java enum as its ordinal. Both pass
        // true, so the zero constant is left out even inside a collection.
        if(value instanceof ProtoEnum) {
            encodeVarint(field, ((ProtoEnum)value).getNumber(), true);
            return this;
        }
        if(value instanceof Enum) {
            encodeVarint(field, ((Enum<?>)value).ordinal(), true);
            return this;
        }
        encodeNested(fallbackEncoder, field, value, skipDefault);
        return this;
    }

    // Encodes the value once into a counting stream to learn the length prefix, then writes it for real.
    public final void encodeNested(ObjectEncoder encoder, FieldDescriptor field, Object value, boolean skipDefault) throws IOException {
        long length;
        // On the first pass the encoder writes into a counting stream. Nested encodeNested calls
        // save and restore out the same way, so a value k levels deep is encoded 2^k times, and
        // both passes must yield the same bytes.
        try (LengthCountingOutputStream countingStream = new LengthCountingOutputStream()) {
            OutputStream outputStream = out;
            out = countingStream;
            try {
                encoder.encode(value, this);
            } finally {
                out = outputStream;
            }
            length = countingStream.length;
        }
        // An empty nested message is dropped only when defaults are skipped; otherwise it is
        // written with length 0.
        if(skipDefault && length == 0L) {
            return;
        }
        // Writes the key and the length from the first pass, then the second pass writes the body
        // to the real stream.
        writeVarint32(ProtobufWriter.getTag(field) << 3 | 2);
        writeVarint64(length);
        encoder.encode(value, this);
    }

    @Override
    public final ObjectEncoderContext add(FieldDescriptor field, long value) throws IOException {
        // Long fields always omit zero, and a negative value takes ten varint bytes.
        if(value != 0L) {
            Protobuf protobuf = (Protobuf)field.properties.get(Protobuf.class);
            if(protobuf == null) {
                throw new EncodingException("Field has no @Protobuf config");
            }
            int fieldTag = ((ProtobufConfig)protobuf).tag;
            writeVarint32(fieldTag << 3);
            writeVarint64(value);
        }

        return this;
    }

    @Override
    public final ObjectEncoderContext add(FieldDescriptor field, int value) throws IOException {
        encodeVarint(field, value, true);
        return this;
    }

    /**
     * Writes a wire-type-0 key and then the int as unsigned, so -1 becomes five bytes: 0xFF 0xFF
     * 0xFF 0xFF 0x0F.
     */
    public final void encodeVarint(FieldDescriptor field, int value, boolean shouldSkipDefault) throws IOException {
        if(shouldSkipDefault && value == 0) {
            return;
        }
        Protobuf protobuf2 = (Protobuf)field.properties.get(Protobuf.class);
        if(protobuf2 == null) {
            throw new EncodingException("Field has no @Protobuf config");
        }
        int tag2 = ((ProtobufConfig)protobuf2).tag;
        writeVarint32(tag2 << 3);
        writeVarint32(value);
    }

    public final void writeVarint32(int number) throws IOException {
        // Seven bits go into each byte, lowest group first, with the high bit set on all but the
        // last: 300 becomes 0xAC 0x02. The unsigned shift makes the loop end for negative input.
        while((number & ~0x7f) != 0) {
            out.write((number & 0x7f) | 0x80);
            number = number >>> 7;
        }
        out.write(number & 0x7f);
    }

    public final void writeVarint64(long number) throws IOException {
        while((~0x7fL & number) != 0L) {
            //write lower seven bits with continuation flag
            out.write(0x80 | (0x7f & (int)number));
            //shift number
            number = number >>> 7;
        }
        //write last part
        out.write(0x7f & (int)number);
    }

    static {
        // Runs once at class load, so the descriptors and the map-entry encoder exist before any
        // map is encoded.
        UTF_8 = Charset.forName("UTF-8");
        KEY_DESCRIPTOR = new FieldDescriptor("key",
                StringConcat.o(StringUtils2.hashMapOf(Protobuf.class, new ProtobufConfig(1))));
        VALUE_DESCRIPTOR = new FieldDescriptor("value",
                StringConcat.o(StringUtils2.hashMapOf(Protobuf.class, new ProtobufConfig(2))));
        MAP_ENTRY_ENCODER = new MapEntryEncoder();
    }

}
