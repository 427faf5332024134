/*
 * Wraps a JsonWriter, switching it to lenient mode when constructed and passing close and flush
 * straight through to it.
 */
package json;

import java.io.IOException;

import jsonapi.BaseJsonGenerator;
import stream.JsonWriter;

/**
 * JSON generator backed by a streaming writer.
 */
public final class JsonGenerator extends BaseJsonGenerator {

  public final JsonWriter writer;

  public JsonGenerator(JsonWriter writer) {
    this.writer = writer;
    writer.lenient = true;
  }

  @Override
  public final void close() throws IOException {
    writer.close();
  }

  @Override
  public final void flush() throws IOException {
    writer.flush();
  }
}
