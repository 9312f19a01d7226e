package com.solviria.app.data.datasource.remote.user.api

import com.solviria.app.core.model.Result
import com.solviria.app.core.utils.ContentTypes
import com.solviria.app.data.model.dto.response.RefreshTokenResponseDTO
import app.log.ReaderLogger
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import app.upload2.ResponseParser

/**
 * 执行令牌刷新请求的核心逻辑
 *
 * @param refreshToken 刷新凭证
 * @return Result<RefreshTokenResponseDTO>
 */
private suspend fun UserApiDataSource.refreshTokenExecuteRequest(
    refreshToken: String,
): Result<RefreshTokenResponseDTO> {


    return try {

        // The body is empty, but it is still sent with the configured content type.
        val requestBody = "".toRequestBody(
            ContentTypes.getContentType().toMediaType()
        )

        // The refresh call goes through peekRefreshTokenApi, not apiService, and the token is
        // passed as a parameter rather than in the body.
        val response = peekRefreshTokenApi.refreshToken(
            refreshToken = refreshToken,
            body = requestBody
        )

        // Code 0 is the only success; any other code is returned as Failed with the server
        // message.
        if (response.code == 0) {

            val data = ResponseParser.parseData(response) ?: run {
                // A null payload yields EmptyData because RefreshTokenResponseDTO is not a
                // Collection.
                if (Collection::class.java.isAssignableFrom(RefreshTokenResponseDTO::class.java)) {
                    return Result.Success(emptyList<RefreshTokenResponseDTO>() as RefreshTokenResponseDTO)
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
        // Errors are logged under the OKHTTP tag and returned, never rethrown.
        ReaderLogger.error("OKHTTP", "executeRequest: e=${e.message}", e)
        Result.Error(e)
    }
}
