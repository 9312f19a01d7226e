/*
 * Retrofit declarations for the multi-role voice reading endpoints. They cover enabling the
 * feature for a book, reading its status, updating the voice selection, listing, reading,
 * creating, updating and deleting voice plans, and requesting SSML. Each call suspends and yields
 * an ApiResponse wrapping a data type per endpoint. POST endpoints send one request object as the
 * body, and GET endpoints take query parameters.
 */
package multirole.api

import com.solviria.app.core.network.ApiResponse
import com.solviria.app.reader.data.multirole.network.request.MultiRoleCreatePlanRequest
import com.solviria.app.reader.data.multirole.network.request.MultiRoleDeletePlanRequest
import com.solviria.app.reader.data.multirole.network.request.MultiRoleEnableRequest
import com.solviria.app.reader.data.multirole.network.request.MultiRoleSelectionUpdateRequest
import com.solviria.app.reader.data.multirole.network.request.MultiRoleSsmlRequest
import com.solviria.app.reader.data.multirole.network.request.MultiRoleUpdatePlanRequest
import com.solviria.app.reader.data.multirole.network.response.MultiRoleDeletePlanDTO
import com.solviria.app.reader.data.multirole.network.response.MultiRolePlanMutationDTO
import com.solviria.app.reader.data.multirole.network.response.MultiRoleSelectionUpdateDTO
import com.solviria.app.reader.data.multirole.network.response.MultiRoleSsmlDTO
import com.solviria.app.reader.data.multirole.network.response.MultiRoleStatusDTO
import com.solviria.app.reader.data.multirole.network.response.MultiRoleVoicePlanDetailDTO
import com.solviria.app.reader.data.multirole.network.response.MultiRoleVoicePlansDTO
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface MultiRoleApi {
    /**
     * Each path here begins with a slash, so Retrofit resolves it against the host root and drops
     * any path that is part of the base URL.
     */
    @POST("/api/multi-role/books/enable")
    suspend fun enableMultiRole(@Body request: MultiRoleEnableRequest): ApiResponse<MultiRoleStatusDTO>

    @POST("/api/multi-role/books/voice-selection/update")
    suspend fun updateVoiceSelection(@Body request: MultiRoleSelectionUpdateRequest): ApiResponse<MultiRoleSelectionUpdateDTO>

    /**
     * Retrofit leaves out a query parameter whose value is null, so a null planId sends only
     * contentResourceId and planType.
     */
    @GET("/api/multi-role/books/voice-plan-detail")
    suspend fun getVoicePlanDetail(
        @Query("contentResourceId") contentResourceId: String,
        @Query("planType") planType: String,
        @Query("planId") planId: String?,
    ): ApiResponse<MultiRoleVoicePlanDetailDTO>

    @POST("/api/multi-role/books/voice-plan/update")
    suspend fun updateVoicePlan(@Body request: MultiRoleUpdatePlanRequest): ApiResponse<MultiRolePlanMutationDTO>

    /**
     * Lists the plans for one content resource id, which is a required, non-null query parameter.
     */
    @GET("/api/multi-role/books/voice-plans")
    suspend fun getVoicePlans(@Query("contentResourceId") contentResourceId: String): ApiResponse<MultiRoleVoicePlansDTO>

    @POST("/api/multi-role/books/voice-plan/delete")
    suspend fun deleteVoicePlan(@Body request: MultiRoleDeletePlanRequest): ApiResponse<MultiRoleDeletePlanDTO>

    /**
     * Uses POST because the input travels as a request body rather than as query parameters.
     */
    @POST("/api/multi-role/books/ssml")
    suspend fun getSsml(@Body request: MultiRoleSsmlRequest): ApiResponse<MultiRoleSsmlDTO>

    /**
     * Both parameters default to null and null ones are omitted. A call can identify the book by
     * bookId, by contentResourceId, or by both; a call with neither sends no query parameters.
     */
    @GET("/api/multi-role/books/status")
    suspend fun getStatus(
        @Query("bookId") bookId: String? = null,
        @Query("contentResourceId") contentResourceId: String? = null,
    ): ApiResponse<MultiRoleStatusDTO>

    /**
     * Creation returns the same MultiRolePlanMutationDTO type as updateVoicePlan.
     */
    @POST("/api/multi-role/books/voice-plan/create")
    suspend fun createVoicePlan(@Body request: MultiRoleCreatePlanRequest): ApiResponse<MultiRolePlanMutationDTO>
}
