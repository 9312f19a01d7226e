/*
 * Parses an OkHttp ResponseBody into an object of a given Type with Gson. It reads the whole body
 * as a string and closes the body whether parsing succeeds or fails. It also rejects input that
 * has more content after the first JSON value.
 */
package json;

import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Type;

import okhttp3.ResponseBody;

public final class JsonBodyParser {
    private static Gson GSON = new Gson();

    public static <T> T parse(ResponseBody body, Type type) throws IOException {
        try {
            // A raw adapter for any runtime Type, so the result is cast unchecked to the caller's
            // T.
            TypeAdapter adapter = GSON.getAdapter(TypeToken.get(type));

            String json = body.string();

            return parseJson(json, adapter);
        } finally {
            body.close();
        }
    }

    private static <T> T parseJson(String json, TypeAdapter adapter) throws IOException {
        try (StringReader stringReader = new StringReader(json);
             JsonReader reader = GSON.newJsonReader(stringReader)) {
            T result = (T) adapter.read(reader);

            // For example, a body of {} {} reads one object and then finds another token, so it
            // fails instead of returning the first.
            if (reader.peek() != JsonToken.END_DOCUMENT) {
                throw new JsonIOException("JSON document was not fully consumed.");
            }

            return result;
        }
    }
}
