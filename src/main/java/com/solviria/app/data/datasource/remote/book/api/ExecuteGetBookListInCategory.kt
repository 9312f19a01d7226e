package com.solviria.app.data.datasource.remote.book.api

import com.solviria.app.core.model.Result
import com.solviria.app.data.model.dto.response.RecommendBookInfoDTO
import app.log.ReaderLogger
import app.upload2.ResponseParser

/**
 * Loads one page of books in a category; missing data yields an empty list, thrown errors are
 * logged and returned as [Result.Error].
 */
internal suspend fun BookApiDataSource.executeGetBookListInCategory(
    categoryId: String, pageIndex: Int, pageSize: Int
): Result<List<RecommendBookInfoDTO>> {
    try {
        val service = storeService
        // pageIndex and pageSize go to the server unchecked; their base and limits are set by the
        // service.
        val response = service.getClassicalBooksByGenre(categoryId, pageIndex, pageSize)
        return if (response.code == 0) {
            val data = ResponseParser.parse<List<RecommendBookInfoDTO>>(response)
            // A missing page payload becomes an empty list, which callers cannot tell apart from
            // reaching the last page.
            if (data == null) Result.Success(emptyList()) else Result.Success(data)
        } else {
            Result.Failed(response.code, response.message)
        }
    } catch (e: Throwable) {
        ReaderLogger.error("OKHTTP", "executeRequest: e=${e.message}", e)
        return Result.Error(e)
    }
}
