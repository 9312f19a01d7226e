/*
 * Creates OkHttpClient builders preset with connect, read and write timeouts and a ping interval,
 * taken in milliseconds from a TimeoutConfig, plus a ConnectionCloseInterceptor.
 */
package app.network

import app.network.config.TimeoutConfig
import net.http.interceptor.ConnectionCloseInterceptor
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

object HttpClientFactory {

    /**
     * 创建和基础配置好的 OkHttpClient.Builder
     * 可在调用时覆盖超时参数
     */
    fun createBuilder(
        params: TimeoutConfig = TimeoutConfig()
    ): OkHttpClient.Builder {
        // Returns the builder unbuilt, so each caller configures and builds its own client.
        return OkHttpClient.Builder()
            .connectTimeout(params.connectTimeoutMillis.toLong(), TimeUnit.MILLISECONDS)
            .readTimeout(params.readTimeoutMillis.toLong(), TimeUnit.MILLISECONDS)
            .writeTimeout(params.writeTimeoutMillis.toLong(), TimeUnit.MILLISECONDS)
            .pingInterval(params.pingIntervalMillis.toLong(), TimeUnit.MILLISECONDS)
            .addInterceptor(ConnectionCloseInterceptor())
    }
}
