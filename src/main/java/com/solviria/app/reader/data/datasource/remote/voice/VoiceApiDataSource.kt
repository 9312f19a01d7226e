/*
 * Wraps the remote voice endpoints so callers get Result values instead of raw replies. Each
 * public suspend method makes one VoiceApi call: the four read methods go through executeRequest
 * and return typed data, while the three write methods (add favourite, remove favourite, report
 * recent) go through the private executeRequestUnit, which checks only the reply code. All methods
 * share one service instance built from the ApiClient.
 */
package com.solviria.app.reader.data.datasource.remote.voice

import app.network.api.VoiceApi
import com.solviria.app.core.model.Result
import com.solviria.app.core.network.ApiResponse
import com.solviria.app.core.network.executeRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import com.solviria.app.reader.data.model.network.request.VoicePreferenceRequest
import com.solviria.app.reader.data.model.network.request.VoicePreferenceType
import com.solviria.app.reader.data.model.network.response.RemoteVoice
import com.solviria.app.reader.data.model.network.response.VoiceDetailDTO
import com.solviria.app.reader.data.model.network.response.VoiceTagsDTO
import app.network2.ApiClient

/**
 * Voice API 数据源
 */
class VoiceApiDataSource(private val retrofitClient: ApiClient) {

    /**
     * Built on the first call of any method and reused for all later calls, so the client creates
     * the service once per data source.
     */
    private val apiService: VoiceApi by lazy {
        retrofitClient.createService(VoiceApi::class.java)
    }

    /**
     * 获取音色标签列表和标签下的音色列表
     * @return Result<VoiceTagsDTO>
     */
    suspend fun getVoiceTags(): Result<VoiceTagsDTO> =
        executeRequest {
            apiService.getVoiceTags()
        }

    /**
     * 添加喜欢的音色
     * @param request 请求数据
     * @return 不需要返回值，只检查成功失败
     */
    suspend fun addFavoriteVoice(request: VoicePreferenceRequest): Result<Any> =
        executeRequestUnit {
            apiService.addFavoriteVoice(request)
        }

    /**
     * 移除喜欢的音色
     * @param voiceType 音色类型
     * @param voiceId 音色ID
     * @return 不需要返回值，只检查成功失败
     */
    suspend fun removeFavoriteVoice(voiceType: VoicePreferenceType, voiceId: String): Result<Any> =
        executeRequestUnit {
            // Only the name of voiceType is sent, as a plain string, so the server receives that
            // name text rather than the object.
            apiService.removeFavoriteVoice(voiceType.name, voiceId)
        }

    /**
     * 上报最近使用的音色
     * @param request 请求数据
     * @return 不需要返回值，只检查成功失败
     */
    suspend fun reportRecentVoice(request: VoicePreferenceRequest): Result<Any> =
        executeRequestUnit {
            // Reporting a recent voice uses the same request shape as adding a favourite but calls
            // the recent-voice endpoint.
            apiService.addRecentVoice(request)
        }

    /**
     * 获取喜欢的音色列表
     * @return Result<List<VoiceDetailDTO>> 音色列表，无数据时为空列表
     */
    suspend fun getFavoriteVoices(): Result<List<VoiceDetailDTO>> =
        executeRequest {
            apiService.getFavoriteVoices()
        }

    /**
     * 获取最近使用的音色列表
     * @return Result<List<VoiceDetailDTO>> 音色列表，无数据时为空列表
     */
    suspend fun getRecentVoices(): Result<List<VoiceDetailDTO>> =
        executeRequest {
            apiService.getRecentVoices()
        }

    /**
     * 获取音色列表
     */
    suspend fun getVoiceListNew(): Result<List<RemoteVoice>> =
        executeRequest {
            apiService.getVoices()
        }

    /** Like executeRequest, but only the reply code counts: code 0 is Success(Unit), whatever the body. */
    private suspend inline fun executeRequestUnit(
        crossinline request: suspend () -> ApiResponse<*>,
    ): Result<Any> = withContext(Dispatchers.IO) {
        // Runs on Dispatchers.IO, so callers may invoke the write methods from the main thread.
        try {
            val response = request()
            // For example, a reply with code 0 and any body gives Success(Unit), while code 401
            // with a message gives Failed(401, message).
            if (response.code == 0) Result.Success(Unit) else Result.Failed(response.code, response.message)
        } catch (e: Throwable) {
            // Any exception thrown by the request, including network errors, becomes Error instead
            // of propagating to the caller.
            Result.Error(e)
        }
    }
}
