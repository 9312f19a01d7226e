/*
 * Reading settings endpoints: fetch font configurations, fetch the correction error items as code
 * and name pairs, and post a correction as an ErrorCollectionRequest.
 */
package app.network.api

import com.solviria.app.core.network.ApiResponse
import com.solviria.app.reader.data.model.network.response.FontConfigItem
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

interface ReadingConfigApi {
    @GET("api/configs/font")
    suspend fun getFontConfigs(): ApiResponse<List<FontConfigItem>>

    @GET("api/reading/corrections/errors")
    suspend fun getCorrectionErrors(): ApiResponse<List<ErrorItem>>

    @POST("api/reading/corrections")
    suspend fun submitCorrection(@Body request: ErrorCollectionRequest): ApiResponse<Any>
}
