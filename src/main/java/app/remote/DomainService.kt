/*
 * Both methods take the target URL at call time through @Url instead of a fixed path. downloadFile
 * streams its body without buffering it, so the caller must close the body.
 */
package app.remote

import com.solviria.app.core.network.ApiResponse
import com.solviria.app.data.model.dto.response.DomainConfigsDTO
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Streaming
import retrofit2.http.Url

interface DomainService {

    @GET
    suspend fun getDomainConfigs(@Url url: String): ApiResponse<DomainConfigsDTO>

    @GET
    @Streaming
    suspend fun downloadFile(@Url url: String): Response<ResponseBody>
}
