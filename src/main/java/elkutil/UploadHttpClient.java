/*
 * Builds one OkHttpClient on first use, with a 15 s connect timeout and 30 s read and write
 * timeouts, and returns that same client to every caller.
 */
package elkutil;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/** The one OkHttpClient the log uploader sends with. */
public final class UploadHttpClient {

    private static volatile OkHttpClient client;

    private UploadHttpClient() {
    }

    public static OkHttpClient get() {
        if (client == null) {
            // The lock and the second null check keep two threads that both saw null from each
            // building a client.
            synchronized (UploadHttpClient.class) {
                if (client == null) {
                    client = new OkHttpClient.Builder()
                            .connectTimeout(15, TimeUnit.SECONDS)
                            .readTimeout(30, TimeUnit.SECONDS)
                            .writeTimeout(30, TimeUnit.SECONDS)
                            .build();
                }
            }
        }
        return client;
    }
}
