/*
 * Endpoints for the user's voices: the voice tags, the full voice list, and the recent and
 * favorite lists. Adding a recent or favorite voice posts a VoicePreferenceRequest body. Removing
 * a favorite sends no body and names the voice only through the voiceType and voiceId path
 * segments. The recent and favorite reads return VoiceDetailDTO items, while getVoices returns
 * RemoteVoice items.
 */
package app.network.api

import com.solviria.app.core.network.ApiResponse
import com.solviria.app.reader.data.model.network.request.VoicePreferenceRequest
import com.solviria.app.reader.data.model.network.response.RemoteVoice
import com.solviria.app.reader.data.model.network.response.VoiceDetailDTO
import com.solviria.app.reader.data.model.network.response.VoiceTagsDTO
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

interface VoiceApi {
    @GET("api/configs/v2/voice-tags")
    suspend fun getVoiceTags(): ApiResponse<VoiceTagsDTO>

    @GET("api/users/v2/voices")
    suspend fun getVoices(): ApiResponse<List<RemoteVoice>>

    @GET("api/users/v2/voices/recent")
    suspend fun getRecentVoices(): ApiResponse<List<VoiceDetailDTO>>

    @POST("api/users/v2/voices/recent")
    suspend fun addRecentVoice(@Body request: VoicePreferenceRequest): ApiResponse<Any>

    @POST("api/users/v2/voices/favorites")
    suspend fun addFavoriteVoice(@Body request: VoicePreferenceRequest): ApiResponse<Any>

    @DELETE("api/users/v2/voices/favorites/{voiceType}/{voiceId}")
    suspend fun removeFavoriteVoice(@Path("voiceType") voiceType: String, @Path("voiceId") voiceId: String): ApiResponse<Any>

    @GET("api/users/v2/voices/favorites")
    suspend fun getFavoriteVoices(): ApiResponse<List<VoiceDetailDTO>>
}
