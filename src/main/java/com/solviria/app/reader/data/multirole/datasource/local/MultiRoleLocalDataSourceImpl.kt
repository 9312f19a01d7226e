/*
 * Per-book multi-role voice data is stored in and read from Room: book state, the current
 * selection, plan summaries and plan details. The DAOs come from supplier lambdas and are kept
 * together in one MutableStateFlow bundle. A collector on the database StateFlow rebuilds that
 * bundle when a database is present and swaps in an all-null bundle when it is null. One-shot
 * suspend calls read the bundle's current value, so a null DAO turns a write into a no-op and a
 * read into a default. Observe calls use flatMapLatest to switch to the newest bundle's DAO, or to
 * an empty flow.
 */
package com.solviria.app.reader.data.multirole.datasource.local

import androidx.room.RoomDatabase
import com.solviria.app.reader.data.multirole.db.dao.MultiRoleBookSelectionDao
import com.solviria.app.reader.data.multirole.db.dao.MultiRoleBookStateDao
import com.solviria.app.reader.data.multirole.db.dao.MultiRolePlanDetailDao
import com.solviria.app.reader.data.multirole.db.dao.MultiRolePlanSummaryDao
import com.solviria.app.reader.data.multirole.model.MultiRoleBookState
import com.solviria.app.reader.data.multirole.model.MultiRolePlanType
import com.solviria.app.reader.data.multirole.model.MultiRoleSelected
import com.solviria.app.reader.data.multirole.model.MultiRoleVoicePlanDetail
import com.solviria.app.reader.data.multirole.model.MultiRoleVoicePlanSummary
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import app.log.ReaderLogger
import lk.toBookStateFromEntity
import lk.toBookStateEntity
import lk.toVoicePlanDetailFromEntity
import lk.toPlanDetailEntity
import lk.toVoicePlanSummaryFromEntity
import lk.toPlanSummaryEntity
import lk.toSelectedFromEntity
import lk.toSelectionEntity

/**
 * The four suppliers run at construction and again on every reloadDaos, so the bundle holds
 * whatever each returns at that moment, null included.
 */
class MultiRoleLocalDataSourceImpl(
    databaseState: StateFlow<RoomDatabase?>,
    applicationScope: CoroutineScope,
    private val getBookStateDao: () -> MultiRoleBookStateDao?,
    private val getSelectionDao: () -> MultiRoleBookSelectionDao?,
    private val getPlanSummaryDao: () -> MultiRolePlanSummaryDao?,
    private val getPlanDetailDao: () -> MultiRolePlanDetailDao?
) : MultiRoleLocalDataSource {

    /**
     * Being a data class, a bundle equal to the current one does not re-emit from the StateFlow.
     * Observers therefore resubscribe only when some DAO reference changes.
     */
    internal data class DaoBundle(
        val bookStateDao: MultiRoleBookStateDao?,
        val selectionDao: MultiRoleBookSelectionDao?,
        val planSummaryDao: MultiRolePlanSummaryDao?,
        val planDetailDao: MultiRolePlanDetailDao?
    )

    private fun createDaoBundle(): DaoBundle = DaoBundle(
        bookStateDao = getBookStateDao(),
        selectionDao = getSelectionDao(),
        planSummaryDao = getPlanSummaryDao(),
        planDetailDao = getPlanDetailDao()
    )

    /**
     * Filled eagerly at construction, before the init collector runs; that collector then
     * overwrites it to match the database state.
     */
    private val daoBundleState = MutableStateFlow(createDaoBundle())

    init {
        // Rebuild or drop the DAOs whenever the database instance changes.
        applicationScope.launch {
            // StateFlow delivers its current value on collect, so a database that starts as null
            // clears the bundle at once. The collector lives as long as applicationScope.
            databaseState.collect { database ->
                if (database != null) reloadDaos() else clearDaos()
            }
        }
    }

    override suspend fun loadBookState(bookId: String): MultiRoleBookState = try {
        // The return exits the whole function from inside try. A missing DAO or missing row yields
        // a default state carrying only bookId, e.g. bookId "b1" gives MultiRoleBookState(bookId =
        // "b1").
        val entity = daoBundleState.value.bookStateDao?.getByBookId(bookId) ?: return MultiRoleBookState(bookId = bookId)
        entity.toBookStateFromEntity()
    } catch (e: IllegalStateException) {
        ReaderLogger.warn(TAG, "DB operation failed: ${e.message}")
        MultiRoleBookState(bookId = bookId)
    } catch (e: Exception) {
        ReaderLogger.error(TAG, "DB operation error", e)
        MultiRoleBookState(bookId = bookId)
    }

    override suspend fun saveBookState(state: MultiRoleBookState) {
        try {
            // With no DAO, the safe call skips the insert and the state is dropped without any
            // log.
            daoBundleState.value.bookStateDao?.insert(state.toBookStateEntity())
        } catch (e: IllegalStateException) {
            ReaderLogger.warn(TAG, "DB operation failed: ${e.message}")
        } catch (e: Exception) {
            ReaderLogger.error(TAG, "DB operation error", e)
        }
    }

    /**
     * flatMapLatest cancels the previous DAO subscription on each bundle change. After clearDaos,
     * the inner emptyFlow completes but the outer stream keeps waiting for the next bundle. A
     * catch here logs and then ends the whole stream.
     */
    override fun observeBookState(bookId: String): Flow<MultiRoleBookState> =
        daoBundleState.flatMapLatest { bundle ->
            bundle.bookStateDao?.observeByBookId(bookId)?.map { entity ->
                entity?.toBookStateFromEntity()
                    ?: MultiRoleBookState(bookId = bookId)
            } ?: emptyFlow()
        }.catch { e -> ReaderLogger.error(TAG, "DB operation error", e) }

    override suspend fun deleteBook(bookId: String) {
        try {
            // One snapshot serves all four deletes, so they target the same bundle. They run one
            // after another with no shared transaction here, and an exception in one skips those
            // after it.
            val daos = daoBundleState.value
            daos.bookStateDao?.deleteByBookId(bookId)
            daos.selectionDao?.deleteByBookId(bookId)
            daos.planSummaryDao?.deleteByBookId(bookId)
            daos.planDetailDao?.deleteByBookId(bookId)
        } catch (e: IllegalStateException) {
            ReaderLogger.warn(TAG, "DB operation failed: ${e.message}")
        } catch (e: Exception) {
            ReaderLogger.error(TAG, "DB operation error", e)
        }
    }

    override suspend fun loadSelection(bookId: String): MultiRoleSelected? = try {
        // Null is returned for a missing DAO, a missing row and a failed query alike, so callers
        // cannot tell these cases apart.
        val entity = daoBundleState.value.selectionDao?.getByBookId(bookId) ?: return null
        entity.toSelectedFromEntity()
    } catch (e: IllegalStateException) {
        ReaderLogger.warn(TAG, "DB operation failed: ${e.message}")
        null
    } catch (e: Exception) {
        ReaderLogger.error(TAG, "DB operation error", e)
        null
    }

    override suspend fun saveSelection(bookId: String, selection: MultiRoleSelected) {
        try {
            daoBundleState.value.selectionDao?.insert(
                selection.toSelectionEntity(bookId)
            )
        } catch (e: IllegalStateException) {
            ReaderLogger.warn(TAG, "DB operation failed: ${e.message}")
        } catch (e: Exception) {
            ReaderLogger.error(TAG, "DB operation error", e)
        }
    }

    /**
     * Nothing is deleted here. The selection row is overwritten with type NONE, an empty
     * selectedId and the given updatedAt.
     */
    override suspend fun removeStaleData(bookId: String, updatedAt: Long) {
        try {
            daoBundleState.value.selectionDao?.insert(
                MultiRoleSelected(
                    selectedType = MultiRolePlanType.NONE,
                    selectedId = "",
                    updatedAt = updatedAt
                ).toSelectionEntity(bookId)
            )
        } catch (e: IllegalStateException) {
            ReaderLogger.warn(TAG, "DB operation failed: ${e.message}")
        } catch (e: Exception) {
            ReaderLogger.error(TAG, "DB operation error", e)
        }
    }

    override suspend fun loadPlanSummaries(bookId: String): List<MultiRoleVoicePlanSummary> =
        try {
            // orEmpty turns a missing DAO into an empty list, matching the error branches.
            daoBundleState.value.planSummaryDao?.getByBookId(bookId)?.map { entity ->
                entity.toVoicePlanSummaryFromEntity()
            }.orEmpty()
        } catch (e: IllegalStateException) {
            ReaderLogger.warn(TAG, "DB operation failed: ${e.message}")
            emptyList()
        } catch (e: Exception) {
            ReaderLogger.error(TAG, "DB operation error", e)
            emptyList()
        }

    override fun observePlanSummaries(bookId: String): Flow<List<MultiRoleVoicePlanSummary>> =
        daoBundleState.flatMapLatest { bundle ->
            bundle.planSummaryDao?.observeByBookId(bookId)?.map { entities ->
                entities.map { it.toVoicePlanSummaryFromEntity() }
            } ?: emptyFlow()
        }.catch { e -> ReaderLogger.error(TAG, "DB operation error", e) }

    override suspend fun replacePlanSummaries(
        bookId: String,
        contentResourceId: String,
        summaries: List<MultiRoleVoicePlanSummary>
    ) {
        try {
            // The whole list goes to the DAO in one call, each entry tagged with bookId and
            // contentResourceId; an empty list is passed through as is.
            daoBundleState.value.planSummaryDao?.replaceByBookId(
                bookId = bookId,
                plans = summaries.map { summary ->
                    summary.toPlanSummaryEntity(bookId, contentResourceId)
                }
            )
        } catch (e: IllegalStateException) {
            ReaderLogger.warn(TAG, "DB operation failed: ${e.message}")
        } catch (e: Exception) {
            ReaderLogger.error(TAG, "DB operation error", e)
        }
    }

    override suspend fun deletePlan(bookId: String, planId: String) {
        try {
            // The summary is removed first. If that throws, the detail delete is skipped;
            // deletePlanDetail has its own try, so its failures are logged there and do not reach
            // these catches.
            daoBundleState.value.planSummaryDao?.deleteByPlanId(bookId, planId)
            deletePlanDetail(bookId, planId)
        } catch (e: IllegalStateException) {
            ReaderLogger.warn(TAG, "DB operation failed: ${e.message}")
        } catch (e: Exception) {
            ReaderLogger.error(TAG, "DB operation error", e)
        }
    }

    override suspend fun savePlanDetail(bookId: String, detail: MultiRoleVoicePlanDetail) {
        try {
            daoBundleState.value.planDetailDao?.insert(
                detail.toPlanDetailEntity(bookId)
            )
        } catch (e: IllegalStateException) {
            ReaderLogger.warn(TAG, "DB operation failed: ${e.message}")
        } catch (e: Exception) {
            ReaderLogger.error(TAG, "DB operation error", e)
        }
    }

    /**
     * Unlike observeBookState, a missing row is emitted as null rather than replaced by a default.
     */
    override fun observePlanDetail(bookId: String, planId: String): Flow<MultiRoleVoicePlanDetail?> =
        daoBundleState.flatMapLatest { bundle ->
            bundle.planDetailDao?.observeByPlan(bookId, planId)?.map { entity ->
                entity?.toVoicePlanDetailFromEntity()
            } ?: emptyFlow()
        }.catch { e -> ReaderLogger.error(TAG, "DB operation error", e) }

    override fun observeSelection(bookId: String): Flow<MultiRoleSelected?> =
        daoBundleState.flatMapLatest { bundle ->
            bundle.selectionDao?.observeByBookId(bookId)?.map { entity ->
                entity?.toSelectedFromEntity()
            } ?: emptyFlow()
        }.catch { e -> ReaderLogger.error(TAG, "DB operation error", e) }

    /** Picks planId as the selection, with the plan type its stored summary has. */
    override suspend fun selectPlan(bookId: String, planId: String) {
        // The plan type comes from a one-shot summary read. If planId is absent, or the read
        // yields an empty list through a missing DAO or an error, nothing is saved. Example:
        // summaries A and B with planId "B" save B's type with selectedId "B".
        val planType = loadPlanSummaries(bookId).firstOrNull { it.planId == planId }?.planType ?: return
        // updatedAt is wall-clock milliseconds at the moment of selection.
        saveSelection(bookId, MultiRoleSelected(selectedType = planType, selectedId = planId, updatedAt = System.currentTimeMillis()))
    }

    private suspend fun deletePlanDetail(bookId: String, planId: String) {
        try {
            daoBundleState.value.planDetailDao?.deleteByPlanId(bookId, planId)
        } catch (e: IllegalStateException) {
            ReaderLogger.warn(TAG, "DB operation failed: ${e.message}")
        } catch (e: Exception) {
            ReaderLogger.error(TAG, "DB operation error", e)
        }
    }

    /**
     * Besides the init collector, any caller may invoke this; observe flows restart only if a DAO
     * reference differs from the current bundle.
     */
    fun reloadDaos() {
        daoBundleState.value = createDaoBundle()
    }

    fun clearDaos() {
        // Until the next reload, one-shot calls become no-ops or defaults, and observers sit on
        // empty inner flows.
        daoBundleState.value = DaoBundle(null, null, null, null)
    }

    companion object {
        /**
         * Log tag shared by every warning and error in this class.
         */
        private const val TAG = "MultiRoleLocalDS"
    }
}
