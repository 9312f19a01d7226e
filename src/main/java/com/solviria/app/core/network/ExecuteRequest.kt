package com.solviria.app.core.network

import app.log.ReaderLogger
import com.solviria.app.core.model.Result
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs one API call on the IO dispatcher and folds its outcome into [Result]: code 0 with data
 * (or payload) is Success, code 0 without any is EmptyData (an empty list for collection types),
 * another code is Failed with the server's code and message, and a thrown exception is Error.
 */
suspend inline fun <reified T> executeRequest(
    crossinline request: suspend () -> ApiResponse<T>,
): Result<T> = withContext(Dispatchers.IO) {
    try {
        val response = request()
        if (response.code == 0) {
            val data = response.data ?: response.payload
            @Suppress("UNCHECKED_CAST")
            when {
                data != null -> Result.Success(data)
                Collection::class.java.isAssignableFrom(T::class.java) -> Result.Success(emptyList<Any>() as T)
                else -> Result.EmptyData()
            }
        } else {
            Result.Failed(response.code, response.message)
        }
    } catch (e: Throwable) {
        ReaderLogger.error("OKHTTP", "executeRequest: e=${e.message}", e)
        Result.Error(e)
    }
}
