package service

import com.solviria.app.core.network.ApiResponse
import com.solviria.feature.valnetro.impl.data.model.dto.request.CreateValneTroTaskRequest
import com.solviria.feature.valnetro.impl.data.model.dto.request.DeleteVoiceRequest
import com.solviria.feature.valnetro.impl.data.model.dto.request.EditCloneVoiceRequest
import com.solviria.feature.valnetro.impl.data.model.dto.request.SaveCloneVoiceRequest
import com.solviria.feature.valnetro.impl.data.model.dto.response.CloneVoiceDTO
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

/**
 * Retrofit API of voice cloning on the app server (the host the app configures): the user's clone
 * voices, creating a clone task from an uploaded sample file, saving, editing and deleting a voice.
 * The paths are this project's own; the first commit does not name them.
 */
interface VoiceCloneService {
    @GET("voice/clone/list")
    suspend fun getCloneVoices(): ApiResponse<List<CloneVoiceDTO>>

    @POST("voice/clone/task/create")
    suspend fun createValneTroTask(@Body request: CreateValneTroTaskRequest): ApiResponse<CloneVoiceDTO>

    @POST("voice/clone/save")
    suspend fun saveCloneVoice(@Body request: SaveCloneVoiceRequest): ApiResponse<CloneVoiceDTO>

    @POST("voice/clone/edit")
    suspend fun editCloneVoice(@Body request: EditCloneVoiceRequest): ApiResponse<CloneVoiceDTO>

    @POST("voice/clone/delete")
    suspend fun deleteCloneVoice(@Body request: DeleteVoiceRequest): ApiResponse<Any>
}
