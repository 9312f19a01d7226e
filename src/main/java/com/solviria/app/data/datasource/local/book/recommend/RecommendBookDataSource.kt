/*
 * Declares a suspend-based contract for reading and storing recommended books, book categories and
 * each category's first page of books.
 */
package com.solviria.app.data.datasource.local.book.recommend

import com.solviria.app.data.model.domain.book.BookCategoryInfo
import com.solviria.app.data.model.domain.book.RecommendBookInfo

interface RecommendBookDataSource {
    /**
     * Nullable return types let an implementation report that nothing usable is stored.
     */
    suspend fun getRecommendBookList(): List<RecommendBookInfo>?
    suspend fun getRecommendCateList(): List<BookCategoryInfo>?
    suspend fun saveRecommendBookList(dataList: List<RecommendBookInfo>)
    suspend fun saveBookInCategoryFirstPage(categoryId: String, dataList: List<RecommendBookInfo>)
    suspend fun saveRecommendCateList(dataList: List<BookCategoryInfo>)
    suspend fun getBookInCategoryFirstPage(categoryId: String): List<RecommendBookInfo>?
}
