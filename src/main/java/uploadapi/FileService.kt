package uploadapi

import com.solviria.app.core.network.ApiResponse
import com.solviria.mid.commonbiz.upload.data.model.dto.request.FileUploadCommitRequest
import com.solviria.mid.commonbiz.upload.data.model.dto.request.FileUploadInitRequest
import com.solviria.mid.commonbiz.upload.data.model.dto.response.UploadCommitResponseDTO
import com.solviria.mid.commonbiz.upload.data.model.dto.response.UploadInitResponseDTO
import okhttp3.MultipartBody
import retrofit2.http.Body
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path

/**
 * Chunked file upload (CommonFileRemoteSource): init gives an upload id, chunks go up one by one
 * by index, commit asks the server to join them. Paths written from the callers; the server's
 * real paths were not in the given sources.
 */
interface FileService {
    @POST("/api/files/upload/init")
    suspend fun initUpload(@Body request: FileUploadInitRequest): ApiResponse<UploadInitResponseDTO>

    @Multipart
    @POST("/api/files/upload/{uploadId}/chunks/{index}")
    suspend fun uploadChunk(
        @Path("uploadId") uploadId: String,
        @Path("index") index: Int,
        @Part chunk: MultipartBody.Part,
    ): ApiResponse<Any>

    @POST("/api/files/upload/{uploadId}/commit")
    suspend fun commitUpload(
        @Path("uploadId") uploadId: String,
        @Body request: FileUploadCommitRequest,
    ): ApiResponse<UploadCommitResponseDTO>
}
