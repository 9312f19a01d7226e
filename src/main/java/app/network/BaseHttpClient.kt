/*
 * Builds one OkHttpClient lazily, on first access to client, from the factory's default builder
 * after the subclass's configure has adjusted it.
 */
package app.network

import okhttp3.OkHttpClient

abstract class BaseHttpClient {

    val client: OkHttpClient by lazy { buildClient() }

    private fun buildClient(): OkHttpClient {
        val builder = HttpClientFactory.createBuilder()
        configure(builder)
        return builder.build()
    }

    /** 在构建客户端前配置 builder */
    abstract fun configure(builder: OkHttpClient.Builder)
}
