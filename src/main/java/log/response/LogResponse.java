/*
 * Parses a server reply that says how long to wait before the next request, and returns it as an
 * immutable value.
 */
package log.response;

import android.util.JsonReader;
import android.util.JsonToken;

import com.google.auto.value.AutoValue;

import java.io.IOException;
import java.io.Reader;

@AutoValue
public abstract class LogResponse {

  public abstract long nextRequestWaitMillis();

  static LogResponse create(long waitMillis) {
    return new AutoValue_LogResponse(waitMillis);
  }

  /**
   * 从 JSON 中解析出响应结果。JSON 如下所示：
   *
   * {
   *     nextRequestWaitMillis: 123456  # 距离下次请求的等待时间（单位：毫秒）
   * }
   */
  public static LogResponse fromJson(Reader reader) throws IOException {
    JsonReader jsonReader = new JsonReader(reader);
    try {
      jsonReader.beginObject();
      while (jsonReader.hasNext()) {
        String name = jsonReader.nextName();
        if (name.equals("nextRequestWaitMillis")) {
          // The wait is accepted as a JSON number or as a numeric string, so 5000 and "5000" both
          // give 5000. The first matching field returns at once, and other fields are skipped.
          if (jsonReader.peek() == JsonToken.STRING) {
            return create(Long.parseLong(jsonReader.nextString()));
          } else {
            return create(jsonReader.nextLong());
          }
        } else {
          jsonReader.skipValue();
        }
      }
      // Reaching the end of the object without the field is an error, and the reader is closed in
      // every case.
      throw new IOException("Response is missing nextRequestWaitMillis field.");
    } finally {
      jsonReader.close();
    }
  }
}
