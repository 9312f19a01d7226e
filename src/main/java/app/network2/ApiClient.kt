/*
 * Builds and caches a Retrofit instance for the current server URL on top of one lazily created
 * OkHttpClient, and creates service proxies from it. Subclasses shape the client through
 * configureClient, which is forwarded as BaseHttpClient's configure hook when okHttpClient is
 * first read. updateServerUrl swaps the cached Retrofit under the same lock the getter uses, and
 * proxies made earlier keep the old instance.
 */
package app.network2

import app.log.ReaderLogger
import app.network.BaseHttpClient
import com.solviria.app.core.utils.MoshiProvider
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

abstract class ApiClient : ServiceProvider {

    protected val tag: String by lazy { resolveTag() }

    private var serverUrl: String = ""
    private var cachedRetrofit: Retrofit? = null

    open val okHttpClient: OkHttpClient by lazy { createOkHttpClient() }

    val retrofit: Retrofit
        get() {
            // The outer check lets reads after the first one skip the lock. The inner check stops
            // two threads that both saw null from each building a Retrofit.
            if (cachedRetrofit == null) {
                synchronized(this) {
                    if (cachedRetrofit == null) {
                        cachedRetrofit = createRetrofit(serverUrl)
                    }
                }
            }
            return cachedRetrofit!!
        }

    override fun <Service> createService(serviceClass: Class<Service>): Service {
        return retrofit.create(serviceClass)
    }

    abstract fun configureClient(builder: OkHttpClient.Builder)

    fun updateServerUrl(newServerUrl: String) {
        ReaderLogger.info(tag, "updateServerUrl: newServerUrl=$newServerUrl, currentServerUrl=$serverUrl")
        synchronized(this) {
            // An unchanged URL keeps the current Retrofit, so services already created from it
            // stay in use.
            if (newServerUrl == serverUrl) return
            serverUrl = newServerUrl
            cachedRetrofit = createRetrofit(newServerUrl)
        }
    }

    private fun createRetrofit(baseUrl: String): Retrofit {
        return Retrofit.Builder()
            .client(okHttpClient)
            .addConverterFactory(MoshiConverterFactory.create(MoshiProvider.getMoshi()))
            .baseUrl(baseUrl)
            .build()
    }

    private fun createOkHttpClient(): OkHttpClient {
        return object : BaseHttpClient() {
            override fun configure(builder: OkHttpClient.Builder) {
                configureClient(builder)
            }
        }.client
    }

    private fun resolveTag(): String {
        return javaClass.simpleName
    }
}
