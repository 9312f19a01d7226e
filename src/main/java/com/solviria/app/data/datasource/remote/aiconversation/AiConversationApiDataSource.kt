/*
 * Sends a conversation vote request on the IO dispatcher through a service built on first use from
 * the injected client, and turns the reply into a Result: code 0 gives Success, other codes give
 * Failed, and thrown errors are logged and give Error.
 */
package com.solviria.app.data.datasource.remote.aiconversation

import com.solviria.app.core.model.Result
import com.solviria.app.data.model.dto.request.aiconversation.ConversationVoteRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.log.ReaderLogger
import app.network2.LoggingApiClient
import app.upload2.ResponseParser
import app.remote.AiConversationService

class AiConversationApiDataSource(
    private val retrofitClient: LoggingApiClient
) : AiConversationDataSource {

    private val apiService: AiConversationService by lazy {
        retrofitClient.createService(AiConversationService::class.java)
    }

    override suspend fun toggleVote(request: ConversationVoteRequest): Result<Any> = withContext(Dispatchers.IO) {
        try {
            val response = apiService.voteConversation(request)
            if (response.code == 0) {
                // The parsed value is dropped, so Success always carries Unit rather than any
                // response data.
                ResponseParser.parse(response)
                Result.Success(Unit)
            } else {
                Result.Failed(response.code, response.message)
            }
        } catch (e: Throwable) {
            ReaderLogger.error("OKHTTP", "executeRequest: e=${e.message}", e)
            Result.Error(e)
        }
    }
}
