/*
 * Gson adapter for String that turns a JSON null into an empty string on reading but still writes
 * a null value as JSON null, so null does not survive a round trip.
 */
package json.adapter;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * @ClassName: StringTypeAdapter
 */
public class StringTypeAdapter extends TypeAdapter<String> {

    @Override
    public String read(JsonReader jsonReader) throws IOException {
        if (jsonReader.peek() == JsonToken.NULL) {
            jsonReader.nextNull();
            return "";
        }
        // nextString also returns a number token as its text, so 12 gives "12".
        return jsonReader.nextString();
    }

    @Override
    public void write(JsonWriter jsonWriter, String value) throws IOException {
        if (value == null) {
            jsonWriter.nullValue();
            return;
        }
        jsonWriter.value(value);
    }
}
