/*
 * Contract for loading, refreshing and submitting book source settings, with the current state
 * exposed as a StateFlow of Result.
 */
package com.solviria.app.data.repository.search.handler.booksource

import com.solviria.app.core.model.Result
import com.solviria.app.data.model.domain.search.BookSourceInfo
import kotlinx.coroutines.flow.StateFlow

internal interface IBookSourceHandler {

    val bookSourceInfoFlow: StateFlow<Result<BookSourceInfo>>
    suspend fun loadBookSourceInfo(refresh: Boolean)
    suspend fun refreshBookSourceInfo()
    suspend fun submitBookSource(bookSourceInfo: BookSourceInfo): Result<out Any>
}
