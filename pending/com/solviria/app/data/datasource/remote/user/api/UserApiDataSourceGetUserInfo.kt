package com.solviria.app.data.datasource.remote.user.api

import com.solviria.app.core.model.Result
import com.solviria.app.data.model.dto.response.UserInfoDTO
import app.log.ReaderLogger
import app.upload2.ResponseParser

/**
 * 执行用户信息获取请求的核心逻辑
 */
private suspend fun UserApiDataSource.getUserInfoExecuteRequest(
): Result<UserInfoDTO> {
    // Any throwable, including cancellation, becomes Result.Error after logging instead of
    // propagating.
    try {
        val response = apiService.getUserInfo()


        // Code 0 is the only success code; any other value yields Result.Failed carrying the
        // server code and message.
        return if (response.code == 0) {
            val data = ResponseParser.parseData(response) ?: run {
                // Success with no data gives EmptyData, since UserInfoDTO is not a Collection;
                // only a collection type would get an empty list.
                if (Collection::class.java.isAssignableFrom(UserInfoDTO::class.java)) {
                    return Result.Success(emptyList<UserInfoDTO>() as UserInfoDTO)
                } else {
                    return Result.EmptyData()
                }
            }

            Result.Success(data)
        } else {
            val result = Result.Failed<UserInfoDTO>(
                code = response.code,
                message = response.message,
            )
            result
        }

    } catch (e: Throwable) {
        ReaderLogger.error("OKHTTP", "executeRequest: e=${e.message}", e)
        return Result.Error(e)
    }
}
