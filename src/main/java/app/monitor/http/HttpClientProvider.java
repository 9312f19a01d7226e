/*
 * Provides one shared OkHttpClient, created on the first call to httpClient() when the JVM
 * initializes the nested holder class, with 15 s connect and 20 s read and write timeouts.
 */
package app.monitor.http;

import okhttp3.logging.HttpLoggingInterceptor;

import java.util.concurrent.TimeUnit;

import com.evtanix.android.monitor.utils.MonitorLog;

import okhttp3.OkHttpClient;

import org.apache.commons.text.StringEscapeUtils;

public final class HttpClientProvider {

    /**
     * OkHttpClient 单例，延迟初始化，只构造一次
     */
    private static final class HttpClientHolder {
        public static final OkHttpClient CLIENT = buildClient();

        private static OkHttpClient buildClient() {
            OkHttpClient.Builder builder = new OkHttpClient.Builder()
                    .connectTimeout(15000L, TimeUnit.MILLISECONDS)
                    .readTimeout(20000L, TimeUnit.MILLISECONDS)
                    .writeTimeout(20000L, TimeUnit.MILLISECONDS);

            // Checked once, when the client is built: enabling MonitorLog later adds no logging to
            // the already built client. BODY level logs headers and bodies of every call.
            if (MonitorLog.isEnabled()) {
                addLoggingInterceptor(builder);
            }

            return builder.build();
        }

        private static void logOkHttpMessage(String msg) {
            try {
                // Java escape sequences in the logged line are unescaped first; if that throws
                // IllegalArgumentException the error is logged instead and the call continues.
                MonitorLog.log("Monitor.OkHttp", StringEscapeUtils.unescapeJava(msg));
            } catch (IllegalArgumentException e) {
                MonitorLog.logError("Monitor.OkHttp", e, e.getMessage());
            }
        }

        private static void addLoggingInterceptor(OkHttpClient.Builder builder) {
            HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor(
                    HttpClientHolder::logOkHttpMessage);
            loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
            builder.addInterceptor(loggingInterceptor);
        }
    }

    /**
     * 获取 OkHttpClient 实例
     *
     * @return OkHttpClient（单例）
     */
    public static OkHttpClient httpClient() {
        return HttpClientHolder.CLIENT;
    }
}
