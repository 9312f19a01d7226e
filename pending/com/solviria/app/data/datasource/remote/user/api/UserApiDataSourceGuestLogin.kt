package com.solviria.app.data.datasource.remote.user.api

import com.solviria.app.core.model.Result
import com.solviria.app.data.model.dto.response.GuestLoginInfoDTO
import app.log.ReaderLogger
import app.upload2.ResponseParser

/**
 * 执行游客登录请求的核心逻辑
 */
private suspend fun UserApiDataSource.guestLoginExecuteRequest(
    nonceStr: String,
    timestamp: Long,
    sign: String,
): Result<GuestLoginInfoDTO> {
    // Every thrown error is logged under the OKHTTP tag and returned as Result.Error, so callers
    // never see an exception.
    return try {
        val response = apiService.guestLogin(
            nonceStr = nonceStr,
            timestamp = timestamp,
            sign = sign,
        )

        // Only code 0 counts as success; every other code is passed through unchanged in
        // Result.Failed.
        if (response.code == 0) {
            val data = ResponseParser.parseData(response) ?: run {
                // Missing data gives EmptyData because GuestLoginInfoDTO is not a Collection; the
                // empty-list branch only fits collection types.
                if (Collection::class.java.isAssignableFrom(GuestLoginInfoDTO::class.java)) {
                    return Result.Success(emptyList<GuestLoginInfoDTO>() as GuestLoginInfoDTO)
                } else {
                    return Result.EmptyData()
                }
            }
            Result.Success(data)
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
