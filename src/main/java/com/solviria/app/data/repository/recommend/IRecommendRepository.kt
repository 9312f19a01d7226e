/*
 * Declares the recommendation data contract: three read-only StateFlows expose the category list,
 * the first-page books per category and the recommended books, each wrapped in VersionDataWrapper,
 * while suspend request methods return a Result.
 */
package com.solviria.app.data.repository.recommend

import com.solviria.app.core.model.Result
import com.solviria.app.data.model.domain.book.BookCategoryInfo
import com.solviria.app.data.model.domain.book.RecommendBookInfo
import com.solviria.app.data.model.domain.book.VersionDataWrapper
import kotlinx.coroutines.flow.StateFlow

interface IRecommendRepository {

    val bookCateListWrapperFlow: StateFlow<VersionDataWrapper<List<BookCategoryInfo>?>>

    /**
     * Both the map and each list inside it may be null.
     */
    val firstPageBookListInCategoryWrapperFlow: StateFlow<VersionDataWrapper<Map<String, List<RecommendBookInfo>?>?>>

    val recommendInfoListWrapperFlow: StateFlow<VersionDataWrapper<List<RecommendBookInfo>?>>

    suspend fun requestBookCategoryList(onlyRequestNet: Boolean = false): Result<List<BookCategoryInfo>>

    suspend fun requestRecommendBookList(onlyRequestNet: Boolean = false): Result<List<RecommendBookInfo>?>

    /**
     * Unlike the other requests, this paged call takes no onlyRequestNet flag, and it accepts a
     * null categoryId.
     */
    suspend fun requestBookInCategoryList(
        categoryId: String?,
        pageIndex: Int,
        pageSize: Int,
    ): Result<List<RecommendBookInfo>?>

    suspend fun requestBookInCategoryListFirstPage(
        categoryId: String?,
        pageSize: Int,
        onlyRequestNet: Boolean = false
    ): Result<List<RecommendBookInfo>?>
}
