package com.solviria.app.data.datasource.remote.user.api

import app.log.ReaderLogger
import app.upload2.ResponseParser
import com.solviria.app.core.model.Result
import com.solviria.app.data.model.dto.request.user.SubmitAttributionsRequest

/**
 * Any code-0 reply counts as success with Unit; the extracted payload is discarded.
 */
private suspend fun UserApiDataSource.executeSubmitAttributionsRequest(
    reason: String,
    remark: String
): Result<Any> {
    return try {
        val response = requireApiService().submitAttributions(SubmitAttributionsRequest(reason, remark))
        if (response.code == 0) {
            ResponseParser.extractPayload(response)
            Result.Success(Unit)
        } else {
            Result.Failed(response.code, response.message)
        }
    } catch (e: Throwable) {
        // Every throwable, including network and parsing failures, is logged and returned as
        // Result.Error, never rethrown.
        ReaderLogger.error("OKHTTP", "executeRequest: e=${e.message}", e)
        Result.Error(e)
    }
}
