/*
 * Writes one map entry as a nested message body: the key under the tag-1 descriptor, then the
 * value under the tag-2 descriptor, and with ProtobufWriter as the context a default key or value
 * is left out.
 */
package app.protobuf;

import app.descriptor.ObjectEncoder;
import app.descriptor.ObjectEncoderContext;

import java.io.IOException;
import java.util.Map;

public final class MapEntryEncoder implements ObjectEncoder<Map.Entry<Object, Object>> {
    @Override
    public final void encode(Map.Entry<Object, Object> entry, ObjectEncoderContext ctx) throws IOException {
        Object key = entry.getKey();
        ctx.add(ProtobufWriter.KEY_DESCRIPTOR, key);
        ctx.add(ProtobufWriter.VALUE_DESCRIPTOR, entry.getValue());
    }
}
