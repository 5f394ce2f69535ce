/*
 * Gson factory that supplies StringTypeAdapter for the String type only, building a new adapter on
 * each call.
 */
package json.adapter;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;

/**
 * @ClassName: StringAdapterFactory
 */
public class StringAdapterFactory implements TypeAdapterFactory {
    @SuppressWarnings("unchecked")
    @Override
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
        Class<?> rawType = type.getRawType();
        if (rawType == String.class) {
            return (TypeAdapter<T>) new StringTypeAdapter();
        }
        // Returning null lets Gson fall through to its other factories for every non-String type.
        return null;
    }
}
