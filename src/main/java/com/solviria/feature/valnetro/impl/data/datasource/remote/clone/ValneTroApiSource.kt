/*
 * Adapts a Retrofit-style service to the clone-voice remote data source contract. Each override
 * builds or forwards a request object, calls one endpoint, and lets executeRequest wrap the call
 * into a Result. One service instance is created on first use and shared by every method.
 */
package com.solviria.feature.valnetro.impl.data.datasource.remote.clone

import app.network2.ServiceProvider
import com.solviria.app.core.model.Result
import com.solviria.app.core.network.executeRequest
import com.solviria.feature.valnetro.impl.data.model.dto.request.CreateValneTroTaskRequest
import com.solviria.feature.valnetro.impl.data.model.dto.request.DeleteVoiceRequest
import com.solviria.feature.valnetro.impl.data.model.dto.request.EditCloneVoiceRequest
import com.solviria.feature.valnetro.impl.data.model.dto.request.SaveCloneVoiceRequest
import com.solviria.feature.valnetro.impl.data.model.dto.response.CloneVoiceDTO
import service.VoiceCloneService

/**
 * 声音克隆远程数据源实现
 *
 * 使用 Retrofit 实现 CloneVoiceRemoteDataSource 接口
 */
class ValneTroApiSource(private val retrofitClient: ServiceProvider) : CloneVoiceRemoteDataSource {

    companion object

    /**
     * Built by the provider on first access, so constructing this source creates no service; later
     * calls reuse the same instance.
     */
    private val apiService: VoiceCloneService by lazy { retrofitClient.createService(VoiceCloneService::class.java) }

    override suspend fun saveCloneVoice(request: SaveCloneVoiceRequest): Result<CloneVoiceDTO> =
        executeRequest {
            apiService.saveCloneVoice(request)
        }

    override suspend fun editCloneVoice(request: EditCloneVoiceRequest): Result<CloneVoiceDTO> =
        executeRequest {
            apiService.editCloneVoice(request)
        }

    override suspend fun getCloneVoices(): Result<List<CloneVoiceDTO>> =
        executeRequest {
            apiService.getCloneVoices()
        }

    override suspend fun deleteCloneVoice(voiceId: String): Result<Any> =
        executeRequest {
            // Only the id is sent, wrapped in a DeleteVoiceRequest; the result is typed Any, so
            // callers get no specific payload.
            apiService.deleteCloneVoice(DeleteVoiceRequest(voiceId))
        }

    override suspend fun getCloneVoiceByFileId(fileId: String): Result<CloneVoiceDTO> =
        executeRequest {
            // Lookup by file id goes through the createValneTroTask endpoint, sending the id in a
            // CreateValneTroTaskRequest and returning the CloneVoiceDTO it yields.
            apiService.createValneTroTask(CreateValneTroTaskRequest(fileId))
        }
}
