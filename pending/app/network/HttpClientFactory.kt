package app.network

import config.TimeoutConfig
import net.http.interceptor.ConnectionCloseInterceptor
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

/**
 * Every builder from this factory starts with the same timeouts and a ConnectionCloseInterceptor.
 */
object HttpClientFactory {

    /**
     * 创建和基础配置好的 OkHttpClient.Builder
     * 可在调用时覆盖超时参数
     */
    fun createBuilder(
        params: TimeoutConfig = TimeoutConfig()
    ): OkHttpClient.Builder {
        // All four TimeoutConfig values are read as milliseconds, so pass them in that unit.
        return OkHttpClient.Builder()
            .f(params.connectTimeout, TimeUnit.MILLISECONDS)
            .T(params.readTimeout, TimeUnit.MILLISECONDS)
            .Q(params.writeTimeout, TimeUnit.MILLISECONDS)
            .O(params.callTimeout, TimeUnit.MILLISECONDS)
            .b(ConnectionCloseInterceptor())
    }
}
