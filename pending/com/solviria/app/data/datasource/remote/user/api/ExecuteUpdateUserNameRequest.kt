package com.solviria.app.data.datasource.remote.user.api

import app.log.ReaderLogger
import app.upload2.ResponseParser
import com.solviria.app.core.model.Result
import com.solviria.app.core.utils.ContentTypes
import com.solviria.app.data.model.dto.response.UserInfoDTO
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

@Suppress("UNCHECKED_CAST")
private suspend fun UserApiDataSource.executeUpdateUserNameRequest(
    nickname: String
): Result<UserInfoDTO> {
    return try {
        val api = requireApiService()
        // The nickname goes as a plain-text part, so it is sent as the raw string rather than
        // JSON-encoded.
        val nickBody = nickname.toRequestBody(ContentTypes.textPlain.toMediaType())
        // The avatar is null here, so this call sends only the nickname.
        val response = api.updateProfile(nickname = nickBody, avatar = null)
        if (response.code == 0) {
            val data = ResponseParser.extractPayload(response)
            // A null payload on a code-0 reply yields EmptyData unless UserInfoDTO is a Collection
            // type.
            if (data == null) {
                if (Collection::class.java.isAssignableFrom(UserInfoDTO::class.java)) {
                    Result.Success(emptyList<UserInfoDTO>() as UserInfoDTO)
                } else {
                    Result.EmptyData()
                }
            } else {
                Result.Success(data)
            }
        } else {
            Result.Failed(response.code, response.message)
        }
    } catch (e: Throwable) {
        ReaderLogger.error("OKHTTP", "executeRequest: e=${e.message}", e)
        Result.Error(e)
    }
}
