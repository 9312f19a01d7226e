/*
 * Returns a book's bookmark list Flow; a null or blank bookId emits one empty list and never
 * queries the repository.
 */
package com.solviria.app.moduleaccessor.reader

import com.solviria.app.data.model.domain.bookmark.Bookmark
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf

internal fun ReaderModuleAccessor.bookmarkListFlowFor(bookId: String?): Flow<List<Bookmark>> {
    // 空 bookId 直接返回空列表
    return if (bookId.isNullOrBlank()) flowOf(emptyList()) else bookmarkRepository.getBookmarkListFlow(bookId)
}
