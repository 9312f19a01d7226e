/*
 * Declares the local storage contract for a book's multi-role voice data: book state, plan
 * summaries, plan details and the plan selection. Book state, summaries and selection can be read
 * once through suspend loads or watched as Flows, while plan details can only be observed. A
 * missing selection or plan detail shows up as null. Every write is a suspend call keyed by book
 * ID, except saveBookState, which takes the whole state object.
 */
package com.solviria.app.reader.data.multirole.datasource.local

import com.solviria.app.reader.data.multirole.model.MultiRoleBookState
import com.solviria.app.reader.data.multirole.model.MultiRoleSelected
import com.solviria.app.reader.data.multirole.model.MultiRoleVoicePlanDetail
import com.solviria.app.reader.data.multirole.model.MultiRoleVoicePlanSummary
import kotlinx.coroutines.flow.Flow

internal interface MultiRoleLocalDataSource {

    /** 监听当前书的状态（响应式）。 */
    fun observeBookState(bookId: String): Flow<MultiRoleBookState>

    /** 读取当前书的状态（非响应式）。 */
    suspend fun loadBookState(bookId: String): MultiRoleBookState

    /** 读取当前书的可用方案摘要列表。 */
    suspend fun loadPlanSummaries(bookId: String): List<MultiRoleVoicePlanSummary>

    /** 读取该书持久化的 selection。 */
    suspend fun loadSelection(bookId: String): MultiRoleSelected?

    /** 监听 selection（响应式）。 */
    fun observeSelection(bookId: String): Flow<MultiRoleSelected?>

    /** 监听当前书的可用方案摘要列表（响应式）。 */
    fun observePlanSummaries(bookId: String): Flow<List<MultiRoleVoicePlanSummary>>

    /** 监听指定 planId 对应的方案详情（响应式）。 */
    fun observePlanDetail(bookId: String, planId: String): Flow<MultiRoleVoicePlanDetail?>

    /** 替换当前书的方案摘要列表。 */
    suspend fun replacePlanSummaries(
        bookId: String,
        contentResourceId: String,
        summaries: List<MultiRoleVoicePlanSummary>
    )

    /** 持久化方案详情。 */
    suspend fun savePlanDetail(bookId: String, detail: MultiRoleVoicePlanDetail)

    /** 删除单个方案。 */
    suspend fun deletePlan(bookId: String, planId: String)

    /**
     * Takes only a plan ID, whereas saveSelection below persists a complete MultiRoleSelected
     * value.
     */
    suspend fun selectPlan(bookId: String, planId: String)

    suspend fun saveSelection(bookId: String, selection: MultiRoleSelected)

    /** 持久化 book 状态。 */
    suspend fun saveBookState(state: MultiRoleBookState)

    /**
     * 清理该书中不属于当前版本的旧数据。
     *
     * @param bookId 当前书 ID
     * @param updatedAt 当前版本时间戳
     */
    suspend fun removeStaleData(bookId: String, updatedAt: Long)

    /**
     * Takes only the book ID; which stored records it clears is left to the implementation.
     */
    suspend fun deleteBook(bookId: String)
}
