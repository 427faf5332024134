/*
 * Entry point that turns an event object into protobuf bytes. Each encode call builds a fresh
 * ProtobufWriter over the caller's stream and the shared encoder maps, then hands the event to the
 * object encoder registered for its class. The writer routes nested values through the same maps,
 * with the fallback encoder for anything unmatched.
 */
package app.protobuf;

import app.config.EncoderConfig;
import app.descriptor.EncodingException;
import app.descriptor.ObjectEncoder;
import app.descriptor.ValueEncoder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public final class ProtobufEncoder {
    public static final class Builder implements EncoderConfig<Builder> {
        public static final RemoteStorage DEFAULT = new RemoteStorage();
    }

    public final Map<Class<?>, ObjectEncoder<?>> objectEncoders;
    public final Map<Class<?>, ValueEncoder<?>> valueEncoders;
    public final ObjectEncoder<Object> fallbackEncoder;

    public ProtobufEncoder(HashMap<Class<?>, ObjectEncoder<?>> objectEncoders,
                HashMap<Class<?>, ValueEncoder<?>> valueEncoders,
                RemoteStorage fallbackEncoder) {
        this.objectEncoders = objectEncoders;
        this.valueEncoders = valueEncoders;
        this.fallbackEncoder = fallbackEncoder;
    }

    public final void encode(ByteArrayOutputStream stream, Object event) throws IOException {
        Map<Class<?>, ObjectEncoder<?>> map = objectEncoders;
        ProtobufWriter protobufWriter = new ProtobufWriter(stream, map, valueEncoders, fallbackEncoder);

        if(event != null) {
            // Lookup is by exact runtime class, so a subclass of a registered type does not match.
            // A null event writes nothing, and the top-level message gets no tag or length prefix.
            ObjectEncoder objectEncoder = map.get(event.getClass());
            if(objectEncoder == null) {
                throw new EncodingException("No encoder for " + String.valueOf(event.getClass()));
            }
            objectEncoder.encode(event, protobufWriter);
        }
    }
}
