/*
 * Fetches the downloadable offline models; the query string in the path fixes modelType to tts.
 */
package app.network.api

import com.solviria.app.core.network.ApiResponse
import com.solviria.app.reader.data.model.network.response.OfflineModelDownloadDTO
import retrofit2.http.GET

interface OfflineModelApi {
    @GET("api/offline-models?modelType=tts")
    suspend fun getOfflineTtsModels(): ApiResponse<List<OfflineModelDownloadDTO>>
}
