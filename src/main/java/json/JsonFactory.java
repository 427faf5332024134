/*
 * Creates parsers and generators around the stream package's JsonReader and JsonWriter, wrapping
 * byte streams in character readers and writers. Every parser overload ends in the Reader
 * overload, which hands this factory to each new parser.
 */
package json;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import jsonapi.BaseJsonFactory;
import stream.JsonReader;
import stream.JsonWriter;

/**
 * JSON factory for stream and reader parsing and stream writing.
 */
public final class JsonFactory extends BaseJsonFactory {

  @Override
  public final JsonGenerator createGenerator(OutputStream out, Charset enc) {
    return new JsonGenerator(new JsonWriter(new OutputStreamWriter(out, enc)));
  }

  @Override
  public final JsonParser createParser(InputStream in) {
    // Byte input given without a charset is decoded as UTF-8.
    return createParser(new InputStreamReader(in, StandardCharsets.UTF_8));
  }

  @Override
  public final JsonParser createParser(InputStream in, Charset charset) {
    // A null charset falls back to the UTF-8 overload instead of reaching InputStreamReader.
    if (charset == null) {
      return createParser(in);
    }
    return createParser(new InputStreamReader(in, charset));
  }

  @Override
  public final JsonParser createParser(Reader reader) {
    return new JsonParser(this, new JsonReader(reader));
  }
}
