/*
 * Loads the recommended book list from StoreService inside executeRequest and returns it as a
 * Result. Only the service is passed in, so the request carries no arguments.
 */
package com.solviria.app.data.datasource.remote.book.api

import com.solviria.app.core.network.executeRequest
import app.remote.StoreService
import com.solviria.app.core.model.Result
import com.solviria.app.data.model.dto.response.RecommendBookInfoDTO

internal suspend fun getRecommendBookListRequest(
    service: StoreService
): Result<List<RecommendBookInfoDTO>> {
    return executeRequest {
        service.getClassicalRecommendations()
    }
}
