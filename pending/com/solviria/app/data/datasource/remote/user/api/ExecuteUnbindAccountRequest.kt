package com.solviria.app.data.datasource.remote.user.api

import app.log.ReaderLogger
import app.upload2.ResponseParser
import com.solviria.app.core.model.Result
import com.solviria.app.data.model.dto.response.user.AccountUnbindDTO

@Suppress("UNCHECKED_CAST")
private suspend fun UserApiDataSource.executeUnbindAccountRequest(
    method: String
): Result<AccountUnbindDTO> {
    return try {
        // Method names must match exactly and are case-sensitive. Any other value throws here, is
        // caught below and becomes Result.Error, so no request is sent.
        val response = when (method) {
            "WECHAT" -> requireApiService().unbindWechat()
            "EMAIL" -> requireApiService().unbindEmail()
            "PHONE" -> requireApiService().unbindPhone()
            "GOOGLE" -> requireApiService().unbindOauth(mapOf("provider" to "GOOGLE"))
            else -> error("Unsupported account method")
        }
        if (response.code == 0) {
            val data = ResponseParser.extractPayload(response)
            if (data == null) {
                // A null payload maps to an empty list only when the DTO type is a Collection;
                // otherwise it yields EmptyData.
                if (Collection::class.java.isAssignableFrom(AccountUnbindDTO::class.java)) {
                    Result.Success(emptyList<AccountUnbindDTO>() as AccountUnbindDTO)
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
