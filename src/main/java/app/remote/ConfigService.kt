/*
 * Retrofit GET endpoints for server configuration, server time and upgrade information.
 * getUpgradeInfo sends the app's version code under the query name innerVersion, so the Kotlin
 * name and the wire name differ.
 */
package app.remote

import com.solviria.app.core.network.ApiResponse
import com.solviria.app.data.model.dto.response.ServerConfigsDTO
import com.solviria.app.data.model.dto.response.ServerTimeDTO
import com.solviria.app.data.model.dto.response.UpgradeInfoDTO
import retrofit2.http.GET
import retrofit2.http.Query

interface ConfigService {

    @GET("/api/configs")
    suspend fun getServerConfigs(): ApiResponse<ServerConfigsDTO>

    @GET("/api/configs/timestamp")
    suspend fun getServerTime(): ApiResponse<ServerTimeDTO>

    @GET("/api/configs/upgrades")
    suspend fun getUpgradeInfo(@Query("innerVersion") appVersionCode: Int): ApiResponse<UpgradeInfoDTO>
}
