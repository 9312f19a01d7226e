/*
 * Retrofit endpoint that posts a vote on an AI reading chat. Its response payload is untyped
 * (Any).
 */
package app.remote

import com.solviria.app.core.network.ApiResponse
import com.solviria.app.data.model.dto.request.aiconversation.ConversationVoteRequest
import retrofit2.http.Body
import retrofit2.http.POST

interface AiConversationService {

    @POST("/api/reading/chats/vote")
    suspend fun voteConversation(@Body request: ConversationVoteRequest): ApiResponse<Any>
}
