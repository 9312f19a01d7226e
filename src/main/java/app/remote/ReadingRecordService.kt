/*
 * Uploads reading records with a single PUT to the v2 records path. Its response body is untyped
 * (Any).
 */
package app.remote

import com.solviria.app.core.network.ApiResponse
import com.solviria.app.data.model.dto.request.UpdateReadingRecordsRequest
import retrofit2.http.Body
import retrofit2.http.PUT

interface ReadingRecordService {

    @PUT("/api/reading/v2/records")
    suspend fun updateReadingRecords(@Body request: UpdateReadingRecordsRequest): ApiResponse<Any>
}
