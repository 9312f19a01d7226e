/*
 * Fetches server configuration and server time from a remote service and wraps each outcome in a
 * Result. Both methods share one lazily created service and switch to the IO dispatcher. A
 * response code of 0 leads to parsing the body, and any other code maps to Failed. Any exception
 * is logged and returned as Error.
 */
package com.solviria.app.data.datasource.remote.config

import com.solviria.app.core.model.Result
import com.solviria.app.data.model.dto.response.ServerConfigsDTO
import com.solviria.app.data.model.dto.response.ServerTimeDTO
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.log.ReaderLogger
import app.network2.LoggingApiClient
import app.upload2.ResponseParser
import app.remote.ConfigService

class ServerConfigApiSource(
    private val retrofitClient: LoggingApiClient
) : ServerConfigSource {

    /**
     * The service is built on first access. Kotlin's default lazy is synchronized, so concurrent
     * first calls share one instance.
     */
    private val apiService: ConfigService by lazy {
        retrofitClient.createService(ConfigService::class.java)
    }

    override suspend fun getConfigs(): Result<ServerConfigsDTO> {
        return withContext(Dispatchers.IO) {
            try {
                val response = apiService.getServerConfigs()

                when {
                    response.code == 0 -> {
                        // When parsing a code-0 response yields null, the result is EmptyData
                        // rather than Success, so callers must handle both.
                        ResponseParser.parse(response)?.let {
                            Result.Success(it)
                        } ?: Result.EmptyData()
                    }

                    else -> {
                        Result.Failed(response.code, response.message)
                    }
                }

            } catch (e: Throwable) {
                ReaderLogger.error("OKHTTP", "executeRequest: e=${e.message}", e)
                Result.Error(e)
            }
        }
    }

    override suspend fun getServerTime(): Result<ServerTimeDTO> {
        return withContext(Dispatchers.IO) {
            try {
                val response = apiService.getServerTime()

                when {
                    response.code == 0 -> {
                        ResponseParser.parse(response)?.let {
                            Result.Success(it)
                        } ?: Result.EmptyData()
                    }

                    else -> {
                        // Non-zero codes keep the server's code and message without parsing the
                        // body. For example, code 401 yields Failed(401, message).
                        Result.Failed(response.code, response.message)
                    }
                }

            } catch (e: Throwable) {
                ReaderLogger.error("OKHTTP", "executeRequest: e=${e.message}", e)
                Result.Error(e)
            }
        }
    }
}
