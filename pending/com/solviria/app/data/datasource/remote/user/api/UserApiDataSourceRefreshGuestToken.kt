package com.solviria.app.data.datasource.remote.user.api

import com.solviria.app.core.model.Result
import com.solviria.app.core.utils.ContentTypes
import com.solviria.app.data.model.dto.response.GuestRefreshTokenResponseDTO
import app.log.ReaderLogger
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import app.upload2.ResponseParser

/**
 * 执行游客令牌刷新请求的核心逻辑
 *
 * @param refreshToken 刷新凭证
 * @return Result<GuestRefreshTokenResponseDTO>
 */
private suspend fun UserApiDataSource.refreshGuestTokenExecuteRequest(
    refreshToken: String,
): Result<GuestRefreshTokenResponseDTO> {
    return try {

        // The endpoint takes an empty body, but it still carries the configured content type.
        val requestBody = "".toRequestBody(ContentTypes.getContentType().toMediaType())


        // This goes through peekRefreshTokenApi rather than apiService, keeping token refresh on
        // its own client.
        val response = peekRefreshTokenApi.refreshGuestToken(
            refreshToken = refreshToken,
            body = requestBody
        )

        // Only code 0 is success; other codes become Failed, leaving the decision to retry or sign
        // out to the caller.
        if (response.code == 0) {
            val data = ResponseParser.parseData(response) ?: run {
                // GuestRefreshTokenResponseDTO is not a Collection, so a null payload yields
                // EmptyData.
                if (Collection::class.java.isAssignableFrom(GuestRefreshTokenResponseDTO::class.java)) {
                    return Result.Success(emptyList<GuestRefreshTokenResponseDTO>() as GuestRefreshTokenResponseDTO)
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
        // Failures are logged and returned as Result.Error rather than thrown.
        ReaderLogger.error("OKHTTP", "executeRequest: e=${e.message}", e)
        Result.Error(e)
    }
}
