/*
 * Fetches entitlements for an optional codes string on the IO dispatcher and returns a Result. It
 * follows the same code and exception mapping as the config source. The difference is that a null
 * parsed body yields Success with an empty list instead of EmptyData.
 */
package com.solviria.app.data.datasource.remote.entitlements.api

import com.solviria.app.core.model.Result
import com.solviria.app.data.model.dto.response.EntitlementDTO
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.log.ReaderLogger
import app.network2.LoggingApiClient
import app.upload2.ResponseParser
import app.remote.EntitlementService

class EntitlementsApiDataSource(
    private val retrofitClient: LoggingApiClient
) : EntitlementsSource {

    private val apiService: EntitlementService by lazy {
        retrofitClient.createService(EntitlementService::class.java)
    }

    override suspend fun getEntitlements(
        codes: String?
    ): Result<List<EntitlementDTO>> {
        return withContext(Dispatchers.IO) {
            try {
                // The codes value is passed through unchanged, including null.
                val response = apiService.getEntitlements(codes)

                when {
                    response.code == 0 -> {
                        // A missing list body is treated as an empty list
                        ResponseParser.parse(response)?.let {
                            Result.Success(it)
                        } ?: Result.Success(emptyList())
                    }

                    else -> {
                        Result.Failed(response.code, response.message)
                    }
                }

            } catch (e: Throwable) {
                // Exceptions from the call or from parsing are logged under the OKHTTP tag and
                // returned as Error instead of propagating.
                ReaderLogger.error("OKHTTP", "executeRequest: e=${e.message}", e)
                Result.Error(e)
            }
        }
    }

}
