package com.solviria.app.data.datasource.remote.user.api

import com.solviria.app.core.model.Result
import com.solviria.app.data.model.dto.request.LoginRequest
import com.solviria.app.data.model.dto.response.LoginInfoDTO
import app.log.ReaderLogger
import app.upload2.ResponseParser

/**
 * 执行登录请求的核心逻辑
 */
private suspend fun UserApiDataSource.loginExecuteRequest(
    platformType: Int,
    platformToken: String,
): Result<LoginInfoDTO> {
    return try {
        // Platform type and token travel together in one request body object rather than as
        // separate parameters.
        val loginRequest = LoginRequest(
            platformType = platformType,
            platformToken = platformToken
        )


        val response = apiService.login(
            loginRequest = loginRequest
        )



        // Code 0 alone means success; any other code returns Failed with the server's code and
        // message for the caller to interpret.
        if (response.code == 0) {
            val data = ResponseParser.parseData(response) ?: run {
                // When parsing yields null, LoginInfoDTO is not a Collection, so the result is
                // EmptyData rather than an empty list.
                if (Collection::class.java.isAssignableFrom(LoginInfoDTO::class.java)) {
                    return Result.Success(emptyList<LoginInfoDTO>() as LoginInfoDTO)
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
        // Any throwable is logged and wrapped, so login never throws to its caller.
        ReaderLogger.error("OKHTTP", "executeRequest: e=${e.message}", e)
        Result.Error(e)
    }
}
