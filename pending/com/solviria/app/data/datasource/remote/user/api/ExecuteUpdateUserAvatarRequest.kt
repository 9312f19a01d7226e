package com.solviria.app.data.datasource.remote.user.api

import app.log.ReaderLogger
import app.upload2.ResponseParser
import com.solviria.app.core.model.Result
import com.solviria.app.core.utils.ContentTypes
import com.solviria.app.data.model.dto.response.UserInfoDTO
import java.io.File
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

@Suppress("UNCHECKED_CAST")
private suspend fun UserApiDataSource.executeUpdateUserAvatarRequest(
    file: File
): Result<UserInfoDTO> {
    return try {
        // OkHttp reads the file only when the body is written. The file must still exist at send
        // time, or the failure surfaces as Result.Error.
        val requestFile = file.asRequestBody(ContentTypes.imageAny.toMediaType())
        // The form field is "avatar" and the local file name is sent as the part's filename.
        val part = MultipartBody.Part.createFormData("avatar", file.name, requestFile)
        // Only the avatar part is supplied; nickname is passed as null.
        val response = requireApiService().updateProfile(nickname = null, avatar = part)
        if (response.code == 0) {
            val data = ResponseParser.extractPayload(response)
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
