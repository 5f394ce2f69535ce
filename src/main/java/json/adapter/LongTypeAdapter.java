/*
 * Gson adapter for Long that reads blank or "null" text as 0 and otherwise parses the value.
 */
package json.adapter;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.JsonSyntaxException;

import java.lang.reflect.Type;

public class LongTypeAdapter implements JsonSerializer<Long>, JsonDeserializer<Long> {

    @Override
    public Long deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        // getAsString can throw for non-primitive elements. That is swallowed so getAsLong below
        // decides; for example "" gives 0, "42" gives 42 and "abc" fails.
        try {
            if (json.getAsString().equals("") || json.getAsString().equals("null")) {
                return 0L;
            }
        } catch (Exception ignored) {
        }
        try {
            return json.getAsLong();
        } catch (final NumberFormatException e) {
            throw new JsonSyntaxException(e);
        }
    }

    @Override
    public JsonElement serialize(Long src, Type typeOfSrc, JsonSerializationContext context) {
        return new JsonPrimitive(src);
    }
}
