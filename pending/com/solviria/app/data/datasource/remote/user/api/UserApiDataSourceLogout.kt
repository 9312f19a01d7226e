package com.solviria.app.data.datasource.remote.user.api

import com.solviria.app.core.model.Result
import app.log.ReaderLogger
import app.upload2.ResponseParser

/**
 * 执行注销请求的核心逻辑
 */
private suspend fun UserApiDataSource.logoutExecuteRequest(
): Result<Any> {
    return try {
        val response = apiService.logout()

        // Code 0 is success whether or not data is present.
        if (response.code == 0) {
            // The parsed value is discarded; logout success carries Unit.
            ResponseParser.parseData(response)
            Result.Success(Unit)
        } else {
            Result.Failed(
                code = response.code,
                message = response.message,
            )
        }

    } catch (e: Throwable) {
        ReaderLogger.error("OKHTTP", "executeRequest: e=${e.message}", e)
        Result.Error(e)
    }
}
