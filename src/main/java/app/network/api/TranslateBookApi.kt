/*
 * Sends a book translation request as a single suspending POST and returns the
 * BookTranslationResponse wrapped in ApiResponse.
 */
package app.network.api

import com.solviria.app.core.network.ApiResponse
import com.solviria.app.reader.translation.network.BookTranslationRequest
import com.solviria.app.reader.translation.network.BookTranslationResponse
import retrofit2.http.Body
import retrofit2.http.POST

interface TranslateBookApi {
    @POST("api/translate/book/v1/translate")
    suspend fun translateBook(@Body request: BookTranslationRequest): ApiResponse<BookTranslationResponse>
}
