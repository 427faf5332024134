/*
 * Turns JsonReader's peek-and-consume interface into a pull sequence of JsonToken values, keeping
 * the current token and its text. Entering an array or object is deferred: the opening bracket is
 * only consumed on the next nextToken call, which lets skipChildren skip the whole value instead.
 * contextStack gains one entry for each open container, popped at its end. Inside objects the
 * entry holds the latest field name, and inside arrays it stays null.
 */
package json;

import androidx.activity.AppHelpers;

import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;

import jsonapi.BaseJsonParser;
import jsonapi.JsonToken;

import stream.JsonReader;

import enums.EnumCodes;

/**
 * JSON parser backed by a streaming reader.
 */
public final class JsonParser extends BaseJsonParser {

  public final ArrayList<String> contextStack = new ArrayList<>();
  public final JsonReader reader;
  public final JsonFactory factory;
  public String currentText;
  public JsonToken currentToken;

  public JsonParser(JsonFactory factory, JsonReader reader) {
    this.factory = factory;
    this.reader = reader;
    reader.lenient = true;
  }

  @Override
  public final JsonToken nextToken() {
    // The opening bracket is consumed only now, one call after it was reported, so a skipChildren
    // in between can skip the whole value while the bracket is still unread.
    if (currentToken != null) {
      switch (currentToken) {
        case START_ARRAY:
          reader.beginArray();
          contextStack.add(null);
          break;
        case START_OBJECT:
          reader.beginObject();
          contextStack.add(null);
          break;
      }
    }

    // 10 is the reader's end-of-document code
    int token = 10;
    // An EOFException from peek is swallowed and the end-of-document code is kept, so running out
    // of input ends the stream instead of throwing.
    try {
      token = reader.peek();
    } catch (EOFException e) {
    }
    // The reader's peek code is mapped to a case index. Cases 0 to 8 handle brackets, names,
    // strings, numbers, booleans and null, and any other code clears both the token and its text.
    switch (EnumCodes.ordinal(token)) {
      case 0:
        currentText = "[";
        currentToken = JsonToken.START_ARRAY;
        break;
      case 1:
        currentText = "]";
        currentToken = JsonToken.END_ARRAY;
        // Pops the entry that was pushed when this array's start was consumed.
        contextStack.remove(contextStack.size() - 1);
        reader.endArray();
        break;
      case 2:
        currentText = "{";
        currentToken = JsonToken.START_OBJECT;
        break;
      case 3:
        currentText = "}";
        currentToken = JsonToken.END_OBJECT;
        contextStack.remove(contextStack.size() - 1);
        reader.endObject();
        break;
      case 4:
        currentText = reader.nextName();
        currentToken = JsonToken.FIELD_NAME;
        // Overwrites the top entry, which was pushed when the enclosing object was entered, so it
        // tracks that object's current field name.
        contextStack.set(contextStack.size() - 1, currentText);
        break;
      case 5:
        currentText = reader.nextString();
        currentToken = JsonToken.VALUE_STRING;
        break;
      case 6: {
        // Numbers are kept as raw text, and only a decimal point picks the type. For example, 42
        // gives VALUE_NUMBER_INT, 4.2 gives VALUE_NUMBER_FLOAT, and 1e5, having no point, counts
        // as INT.
        currentText = reader.nextString();
        currentToken = currentText.indexOf('.') == -1
                ? JsonToken.VALUE_NUMBER_INT
                : JsonToken.VALUE_NUMBER_FLOAT;
        break;
      }
      case 7:
        if (reader.nextBoolean()) {
          currentText = "true";
          currentToken = JsonToken.VALUE_TRUE;
        } else {
          currentText = "false";
          currentToken = JsonToken.VALUE_FALSE;
        }
        break;
      case 8:
        currentText = "null";
        currentToken = JsonToken.VALUE_NULL;
        reader.nextNull();
        break;
      default:
        currentText = null;
        currentToken = null;
        break;
    }
    return currentToken;
  }

  @Override
  public final void close() throws IOException {
    reader.close();
  }

  @Override
  public final JsonParser skipChildren() {
    // Acts only right after a START_ token, while the bracket is still unread: skipValue consumes
    // the whole container. The token then becomes the matching END_, so the next nextToken neither
    // enters the container nor pushes a context entry. Any other token is left unchanged.
    if (currentToken != null) {
      switch (currentToken) {
        case START_ARRAY:
          reader.skipValue();
          currentText = "]";
          currentToken = JsonToken.END_ARRAY;
          break;
        case START_OBJECT:
          reader.skipValue();
          currentText = "}";
          currentToken = JsonToken.END_OBJECT;
          break;
      }
    }
    return this;
  }

  public final void checkNumberToken() {
    // Fails through AppHelpers.check unless the current token is an integer or float number.
    AppHelpers.check(currentToken == JsonToken.VALUE_NUMBER_INT
            || currentToken == JsonToken.VALUE_NUMBER_FLOAT);
  }
}
