/*
 * Fetches entitlements. Retrofit leaves the codes query parameter out entirely when it is null.
 */
package app.remote

import com.solviria.app.core.network.ApiResponse
import com.solviria.app.data.model.dto.response.EntitlementDTO
import retrofit2.http.GET
import retrofit2.http.Query

interface EntitlementService {

    @GET("/api/entitlements")
    suspend fun getEntitlements(@Query("codes") codes: String?): ApiResponse<List<EntitlementDTO>>
}
