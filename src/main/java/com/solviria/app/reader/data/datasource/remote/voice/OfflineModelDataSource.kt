/*
 * Fetches the offline TTS model download entries from the backend and returns the list, or an
 * error, as a Result through executeRequest.
 */
package com.solviria.app.reader.data.datasource.remote.voice

import com.solviria.app.core.model.Result
import com.solviria.app.core.network.executeRequest
import app.network.api.OfflineModelApi
import app.network2.ApiClient
import com.solviria.app.reader.data.model.network.response.OfflineModelDownloadDTO

/**
 * 离线语音模型 Remote DataSource
 *
 * 负责从后端获取离线语音模型列表信息。
 *
 * @param retrofitClient Retrofit基础客户端
 */
class OfflineModelDataSource(private val retrofitClient: ApiClient) {

    /**
     * The service is built when getOfflineTtsModels first runs, not when the data source is
     * constructed, and later calls reuse that same instance.
     */
    private val apiService by lazy {
        retrofitClient.createService(OfflineModelApi::class.java)
    }

    // ===== 离线模型查询 =====

    /**
     * 获取离线语音模型列表
     *
     * @return Result对象，成功时包含模型信息列表，失败时包含错误信息
     */
    suspend fun getOfflineTtsModels(): Result<List<OfflineModelDownloadDTO>> {
        return executeRequest {
            apiService.getOfflineTtsModels()
        }
    }
}
