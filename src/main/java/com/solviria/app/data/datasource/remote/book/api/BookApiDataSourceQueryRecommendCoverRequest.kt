/*
 * Asks BookshelfService for cover recommendations, passing the caller's QueryRecommendCoverRequest
 * through unchanged.
 */
package com.solviria.app.data.datasource.remote.book.api

import com.solviria.app.core.network.executeRequest
import app.remote.BookshelfService
import com.solviria.app.core.model.Result
import com.solviria.app.data.model.dto.request.QueryRecommendCoverRequest
import com.solviria.app.data.model.dto.response.RecommendCoverDTO

internal suspend fun queryRecommendCoverRequest(
    service: BookshelfService,
    request: QueryRecommendCoverRequest,
): Result<RecommendCoverDTO> {
    // The call runs inside executeRequest, so the RecommendCoverDTO response comes back wrapped in
    // a Result.
    return executeRequest {
        service.recommendCovers(request)
    }
}
