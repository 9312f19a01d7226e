package com.solviria.app.data.manager

import com.solviria.app.core.model.Result
import com.solviria.app.data.model.dto.response.DomainConfigsDTO
import app.log.ReaderLogger
import parsing.ResponseParser

private suspend fun requestRegionConfigs(url: String): Result<DomainConfigsDTO> = try {
        val response = domainConfigService.getDomainConfigs(url.plus("/server/config/region"))
        // Only code 0 counts as success; any other code becomes Failed with the server message.
        if (response.code == 0) {
            val parsed = ResponseParser.parse(response)
            if (parsed == null) {
                // An unparsable body becomes an empty success only for collection types, otherwise
                // EmptyData.
                if (Collection::class.java.isAssignableFrom(DomainConfigsDTO::class.java)) {
                    Result.Success(emptyList<Any>() as DomainConfigsDTO)
                } else {
                    Result.EmptyData()
                }
            } else {
                Result.Success(parsed)
            }
        } else {
            Result.Failed(response.code, response.message)
        }
    } catch (e: Throwable) {
        ReaderLogger.e("OKHTTP", "executeRequest: e=${e.message}", e)
        Result.Error(e)
    }
