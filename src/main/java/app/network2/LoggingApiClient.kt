package app.network2

import com.solviria.app.core.network.HttpLoggingInterceptor
import okhttp3.Interceptor
import okhttp3.OkHttpClient

class LoggingApiClient(
    private val interceptorList: List<Interceptor>
) : ApiClient() {

    private val levelProvider: () -> Boolean = { false }

    /**
     * Caller interceptors are added before logging, so the logger sees requests after they have
     * changed them.
     */
    override fun configureClient(builder: OkHttpClient.Builder) {
        interceptorList.forEach(builder::addInterceptor)

        val loggingInterceptor = HttpLoggingInterceptor()
        builder.addInterceptor(loggingInterceptor)
        // The level is read once, at build time; because levelProvider returns false, nothing is
        // logged.
        loggingInterceptor.level = if (levelProvider())
            HttpLoggingInterceptor.Level.BODY else HttpLoggingInterceptor.Level.NONE
    }
}
