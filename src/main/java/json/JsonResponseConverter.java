/*
 * Converts an OkHttp Response to T by passing its body and the stored Type to JsonBodyParser,
 * which also closes the body.
 */
package json;

import java.io.IOException;
import java.lang.reflect.Type;

import okhttp3.Response;

public class JsonResponseConverter<T> {
    private Type type;

    public JsonResponseConverter(Type type) {
        this.type = type;
    }

    public T convert(Response response) throws IOException {
        return JsonBodyParser.parse(response.body(), type);
    }
}
