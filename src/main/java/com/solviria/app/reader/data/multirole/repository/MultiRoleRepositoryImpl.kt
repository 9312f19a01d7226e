/*
 * Coordinates per-book multi-role voice data between a remote service and a local store, so that
 * callers read state, plan summaries, plan details and the selected plan from local storage. Every
 * remote operation first looks up the book's content resource id in the locally stored book state.
 * It fails with the not-enabled result when none is stored, so a book-state sync (syncBookState or
 * getBookStateAtPosition) must run first. Successful mutations then refresh or patch local data,
 * which the observe* flows re-emit. Selection writes are optimistic: they are stored locally at
 * once, and later remote selections replace them only when their updatedAt is not older.
 */
package com.solviria.app.reader.data.multirole.repository

import com.solviria.app.core.model.Result
import com.solviria.app.reader.data.multirole.datasource.local.MultiRoleLocalDataSource
import com.solviria.app.reader.data.multirole.datasource.remote.MultiRoleRemoteDataSource
import com.solviria.app.reader.data.multirole.model.MultiRoleBinding
import com.solviria.app.reader.data.multirole.model.MultiRoleBookState
import com.solviria.app.reader.data.multirole.model.MultiRoleConfig
import com.solviria.app.reader.data.multirole.model.MultiRoleDeletePlanResult
import com.solviria.app.reader.data.multirole.model.MultiRoleParseStatus
import com.solviria.app.reader.data.multirole.model.MultiRolePlanMutationResult
import com.solviria.app.reader.data.multirole.model.MultiRolePlanType
import com.solviria.app.reader.data.multirole.model.MultiRoleSelected
import com.solviria.app.reader.data.multirole.model.MultiRoleSelectionUpdateResult
import com.solviria.app.reader.data.multirole.model.MultiRoleSsmlResult
import com.solviria.app.reader.data.multirole.model.MultiRoleVoicePlanDetail
import com.solviria.app.reader.data.multirole.model.MultiRoleVoicePlanSummary
import com.solviria.app.reader.data.multirole.model.MultiRoleVoicePlans
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import app.log.ReaderLogger
import lk.toBookState

/**
 * 多角色仓库实现
 *
 * 更新流程：
 * 1. 调用API获取最新数据
 * 2. 更新本地数据库
 * 3. 从数据库读取数据用于展示
 *
 * 时间戳保护：
 * - 本地数据有更新时间戳 updatedAt
 * - 远程数据有更新时间戳 updatedAt
 * - 如果远程 updatedAt >= 本地 updatedAt，覆盖本地
 * - 如果远程 updatedAt < 本地 updatedAt，保留本地
 */
class MultiRoleRepositoryImpl internal constructor(
    private val localDataSource: MultiRoleLocalDataSource,
    private val remoteDataSource: MultiRoleRemoteDataSource,
    private val configProvider: MultiRoleConfigFetcher,
    private val currentTimeMillisProvider: () -> Long = { System.currentTimeMillis() }
) : MultiRoleRepository {

    // Used only by refreshPlanDetailAsync for fire-and-forget detail reloads. The SupervisorJob
    // keeps one failed launch from cancelling the others, and work runs on the Default dispatcher.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    override suspend fun getConfig(): Result<MultiRoleConfig> {
        return configProvider.fetchConfig()
    }

    override suspend fun generateSsml(
        bookId: String,
        lang: String,
        position: String,
        text: String,
        planType: MultiRolePlanType,
        planId: String,
        enableEmotion: Boolean
    ): Result<MultiRoleSsmlResult> {
        // A missing book state, or a state without contentResourceId, yields Failed with code 2
        // before any network call.
        val resourceId = requireContentResourceId(bookId) ?: return notEnabledFailure()
        return remoteDataSource.generateSsml(
            resourceId,
            lang,
            position,
            text,
            planType,
            planId,
            enableEmotion
        )
    }

    override suspend fun createPlan(
        bookId: String,
        planName: String,
        bindings: List<MultiRoleBinding>
    ): Result<MultiRolePlanMutationResult> {
        val resourceId = requireContentResourceId(bookId) ?: return notEnabledFailure()

        val result = remoteDataSource.createPlan(
            contentResourceId = resourceId,
            planName = planName,
            bindings = bindings
        )
        // On success the plan list is reloaded so observeVoicePlans shows the new plan. The
        // refresh result is ignored, so a failed refresh still returns Success with the created
        // plan.
        if (result is Result.Success) {
            refreshVoicePlans(bookId, resourceId)
            return Result.Success(result.data)
        }
        return result
    }

    override suspend fun updatePlan(
        bookId: String,
        planId: String,
        planName: String,
        bindings: List<MultiRoleBinding>
    ): Result<MultiRolePlanMutationResult> {
        val resourceId = requireContentResourceId(bookId) ?: return notEnabledFailure()
        val result = remoteDataSource.updatePlan(
            contentResourceId = resourceId,
            planId = planId,
            planName = planName,
            bindings = bindings
        )
        if (result is Result.Success) {
            // The local summary name is patched before the full refresh, so observers see the new
            // name even if the refresh below fails.
            patchPlanSummaryNameQuietly(bookId, resourceId, planId, result.data.planName)
            when (val refreshResult = refreshVoicePlans(bookId, resourceId)) {
                is Result.Error -> ReaderLogger.warn(
                    TAG,
                    "updatePlan.refreshVoicePlans failed: bookId=$bookId, planId=$planId, exception=${refreshResult.exception.message}"
                )
                is Result.Failed -> ReaderLogger.warn(
                    TAG,
                    "updatePlan.refreshVoicePlans failed: bookId=$bookId, planId=$planId, code=${refreshResult.errorCode}, ${refreshResult.errorMsg}"
                )
                is Result.EmptyData -> ReaderLogger.warn(
                    TAG,
                    "updatePlan.refreshVoicePlans returned empty data: bookId=$bookId, planId=$planId"
                )
                Result.Idle -> ReaderLogger.warn(
                    TAG,
                    "updatePlan.refreshVoicePlans returned idle: bookId=$bookId, planId=$planId"
                )
                is Result.Success -> Unit
            }
            // The detail reload is launched without waiting, so this method returns before the
            // local detail copy is updated.
            refreshPlanDetailAsync(bookId, planId)
            return Result.Success(result.data)
        }
        return result
    }

    override suspend fun getVoicePlanDetail(
        bookId: String,
        planType: MultiRolePlanType,
        planId: String
    ): Result<MultiRoleVoicePlanDetail> {
        val resourceId = requireContentResourceId(bookId) ?: return notEnabledFailure()
        val result = remoteDataSource.getPlanDetail(
            contentResourceId = resourceId,
            bookId = bookId,
            planType = planType,
            planId = planId
        )
        if (result is Result.Success) {
            // Only non-blank plan ids are stored. A blank id fetches a detail that is returned but
            // never cached, so observeVoicePlanDetail cannot see it.
            if (!planId.isNullOrBlank()) {
                // 自定义方案详情写入本地，供 observeVoicePlanDetail 感知
                localDataSource.savePlanDetail(bookId, result.data)
            }
            return Result.Success(result.data)
        }
        return result
    }

    override suspend fun deletePlan(bookId: String, planId: String): Result<MultiRoleDeletePlanResult> {
        val resourceId = requireContentResourceId(bookId) ?: return notEnabledFailure()
        val result = remoteDataSource.deletePlan(resourceId, planId)
        if (result is Result.Success) {
            // After a successful refresh the local plan row is still deleted explicitly, so plan
            // data for the removed id is cleared either way.
            when (val refreshResult = refreshVoicePlans(bookId, resourceId)) {
                is Result.Success -> localDataSource.deletePlan(bookId, planId)
                else -> {
                    ReaderLogger.warn(
                        TAG,
                        "deletePlan.refreshVoicePlans failed, fallback to local delete: bookId=$bookId, planId=$planId, result=$refreshResult"
                    )
                    // The plan deletion succeeded remotely but the plan list could not be
                    // reloaded, so local data is patched by hand: the row is removed, then the
                    // selection returned by the delete call is merged under the usual timestamp rule.
                    localDataSource.deletePlan(bookId, planId)
                    mergeSelectionFromRemote(bookId, result.data.selected)
                }
            }
            return Result.Success(result.data)
        }
        return result
    }

    override suspend fun updateSelection(
        bookId: String,
        selectedType: MultiRolePlanType,
        selectedId: String
    ): Result<MultiRoleSelectionUpdateResult> {
        val resourceId = requireContentResourceId(bookId) ?: return notEnabledFailure()

        // The request timestamp comes from the injectable clock and is stored with the optimistic
        // selection, so later remote merges are compared against it.
        val requestUpdatedAt = currentTimeMillisProvider()
        // Written before the network call so the UI switches at once. If the remote call fails,
        // this local selection is kept and the failure is returned.
        saveSelection(bookId, selectedType, selectedId, requestUpdatedAt)

        val remote = remoteDataSource.updateSelection(
            contentResourceId = resourceId,
            selectedType = selectedType,
            selectedId = selectedId
        )
        if (remote is Result.Success) {
            // Re-read after the await: another updateSelection call may have stored a newer choice
            // meanwhile. Example: the user picks plan A and then plan B. If A's response arrives
            // after B is stored, the local value is B, it does not match A, and A's response is
            // not merged.
            val latestLocalSelection = localDataSource.loadSelection(bookId)
            val responseMatchesRequest = isSelectionMatching(
                localSelection = latestLocalSelection,
                requestedType = selectedType,
                requestedId = selectedId
            )
            // When the request still matches, the server's echo goes through the timestamp rule
            // and is not written blindly, so it replaces the local value only if its updatedAt is
            // at least the local one.
            if (responseMatchesRequest) {
                mergeSelectionFromRemote(
                    bookId = bookId,
                    remoteSelection = MultiRoleSelected(
                        selectedType = remote.data.selectedType,
                        selectedId = remote.data.selectedId,
                        updatedAt = remote.data.updatedAt
                    )
                )
            } else {
                ReaderLogger.debug(
                    TAG,
                    "skip outdated selection response: bookId=$bookId, requestedType=$selectedType, requestedId=$selectedId, " +
                        "localType=${latestLocalSelection?.selectedType}, localId=${latestLocalSelection?.selectedId}, " +
                        "remoteType=${remote.data.selectedType}, remoteId=${remote.data.selectedId}, remoteUpdatedAt=${remote.data.updatedAt}"
                )
            }
            // The remote response is returned whether or not it was merged locally.
            return Result.Success(remote.data)
        }
        return remote
    }

    // Passes the stored state (possibly null) as the base for merging the remote book status.
    // reloadBookState below does exactly the same.
    override suspend fun syncBookState(bookId: String): Result<MultiRoleBookState> {
        val localState = localDataSource.loadBookState(bookId)
        return refreshBookState(bookId, localState)
    }

    override suspend fun getBookStateAtPosition(
        bookId: String,
        lang: String,
        position: String,
        chapterId: String?
    ): Result<MultiRoleBookState> {
        // Fetches chapter-level status for the given position and stores the merged result; see
        // enableInternal.
        return enableInternal(bookId, lang, position, chapterId)
    }

    override suspend fun getBookState(bookId: String): Result<MultiRoleBookState> {
        // Never fails: with nothing stored, a NOT_ENABLED default is returned but not saved.
        val localState = localDataSource.loadBookState(bookId) ?: createDefaultBookState(bookId)
        return Result.Success(localState)
    }

    override suspend fun clearBookState(bookId: String) {
        localDataSource.deleteBook(bookId)
    }

    override suspend fun reloadBookState(bookId: String): Result<MultiRoleBookState> {
        val localState = localDataSource.loadBookState(bookId)
        return refreshBookState(bookId, localState)
    }

    override fun observeStatus(bookId: String): Flow<MultiRoleBookState> {
        // A missing row maps to the same NOT_ENABLED default, so collectors never receive null.
        return localDataSource.observeBookState(bookId)
            .map { stored ->
                stored ?: createDefaultBookState(bookId)
            }
    }

    override fun observeVoicePlans(bookId: String): Flow<Result<MultiRoleVoicePlans>> {
        // combine emits only after each of the three local flows has emitted once, then rebuilds
        // the whole list whenever any one of them changes.
        return combine(
            localDataSource.observeBookState(bookId),
            localDataSource.observeSelection(bookId),
            localDataSource.observePlanSummaries(bookId)
        ) { state, selected, summaries ->
            buildVoicePlans(
                bookId = bookId,
                state = state,
                selected = selected,
                summaries = summaries
            )
        }
    }

    override fun observeVoicePlanDetail(bookId: String, planId: String): Flow<Result<MultiRoleVoicePlanDetail>> {
        // A missing detail row is reported with the not-enabled code and message, including a
        // detail that simply has not been fetched yet.
        return localDataSource.observePlanDetail(bookId, planId).map { detail ->
            if (detail != null) Result.Success(detail)
            else Result.Failed(MR_VOICE_NOT_ENABLED_ERROR_CODE, MR_VOICE_NOT_ENABLED_ERROR_MESSAGE)
        }
    }

    override suspend fun refreshVoicePlans(bookId: String): Result<MultiRoleVoicePlans> {
        // Checks run in order: stored state, usable parse status, then resource id. Each check
        // fails without a network call.
        val state = localDataSource.loadBookState(bookId) ?: return notEnabledFailure()
        if (!isUsableParseStatus(state.sharedParseStatus)) {
            return unavailableStatusFailure(state.sharedParseStatus)
        }

        val resourceId = state.contentResourceId ?: return notEnabledFailure()
        return refreshVoicePlans(bookId, resourceId)
    }

    override suspend fun fetchVoicePlans(bookId: String): Result<MultiRoleVoicePlans> {
        // One-shot snapshot built with the same assembly as observeVoicePlans, using no network.
        return buildVoicePlans(
            bookId = bookId,
            state = localDataSource.loadBookState(bookId),
            selected = localDataSource.loadSelection(bookId),
            summaries = localDataSource.loadPlanSummaries(bookId)
        )
    }

    private suspend fun refreshBookState(
        bookId: String,
        previous: MultiRoleBookState?
    ): Result<MultiRoleBookState> {
        // Shared by syncBookState and reloadBookState. Only Success writes to local storage; Error
        // and Failed pass through unchanged.
        return when (val remote = remoteDataSource.getBookStatus(bookId)) {
            is Result.Success -> {
                // toBookState receives the previous local state so the mapping can merge remote
                // status with locally held fields.
                val mergedState = remote.data.toBookState(bookId, previous = previous)
                localDataSource.saveBookState(mergedState)
                Result.Success(mergedState)
            }
            is Result.Error -> remote
            is Result.EmptyData -> Result.Success(previous ?: createDefaultBookState(bookId))
            is Result.Failed -> remote
            Result.Idle -> Result.Idle
        }
    }

    private suspend fun refreshVoicePlans(
        bookId: String,
        contentResourceId: String
    ): Result<MultiRoleVoicePlans> {
        val result = remoteDataSource.getVoicePlans(contentResourceId, bookId)
        if (result is Result.Success) {
            // The smart plan, when present, is placed first, followed by all custom plans. A null
            // smartPlan or customPlans is skipped, so an empty list can result and will replace
            // all stored summaries.
            val summaries = buildList {
                result.data.smartPlan?.let(::add)
                result.data.customPlans?.let(::addAll)
            }
            // Replaces the stored summaries as a whole. Any summary missing from this response
            // disappears locally.
            localDataSource.replacePlanSummaries(bookId, contentResourceId, summaries)
            // The selection in the plan list response goes through the same timestamp rule as
            // updateSelection.
            mergeSelectionFromRemote(bookId, result.data.selected)
            return Result.Success(result.data)
        }
        return result
    }

    private fun refreshPlanDetailAsync(bookId: String, planId: String) {
        scope.launch {
            // Always requested as CUSTOM. A Success result also stores the detail locally, because
            // planId comes from updatePlan and is expected to be non-blank.
            when (val result = getVoicePlanDetail(bookId, MultiRolePlanType.CUSTOM, planId)) {
                is Result.Error -> ReaderLogger.warn(
                    TAG,
                    "updatePlan.refreshVoicePlanDetail failed: bookId=$bookId, planId=$planId, exception=${result.exception.message}"
                )
                is Result.Failed -> ReaderLogger.warn(
                    TAG,
                    "updatePlan.refreshVoicePlanDetail failed: bookId=$bookId, planId=$planId, code=${result.errorCode}, ${result.errorMsg}"
                )
                is Result.EmptyData -> ReaderLogger.warn(
                    TAG,
                    "updatePlan.refreshVoicePlanDetail returned empty data: bookId=$bookId, planId=$planId"
                )
                Result.Idle -> ReaderLogger.warn(
                    TAG,
                    "updatePlan.refreshVoicePlanDetail returned idle: bookId=$bookId, planId=$planId"
                )
                is Result.Success -> Unit
            }
        }
    }

    /**
     * 远程 updatedAt 不早于本地时覆盖本地，否则保留当前本地选择。
     */
    private suspend fun mergeSelectionFromRemote(
        bookId: String,
        remoteSelection: MultiRoleSelected?
    ) {
        // A null remote selection leaves local data untouched; it does not clear the local
        // selection.
        if (remoteSelection == null) {
            ReaderLogger.debug(TAG, "skip remote selection merge: bookId=$bookId, remoteSelection=null")
            return
        }

        val currentLocalSelection = localDataSource.loadSelection(bookId)
        // Example: with local updatedAt 1000, a remote 1000 overwrites and a remote 999 is
        // skipped. With no local selection, any remote selection is stored.
        if (!isRemoteNewer(currentLocalSelection, remoteSelection)) {
            ReaderLogger.debug(
                TAG,
                "skip stale remote selection: bookId=$bookId, remote=${remoteSelection.updatedAt}, local=${currentLocalSelection?.updatedAt}"
            )
            return
        }

        // Goes through saveSelection, so a remote NONE selection removes stale data and is not
        // stored as a row.
        persistSelection(bookId, remoteSelection)
    }

    private suspend fun persistSelection(bookId: String, selection: MultiRoleSelected) {
        saveSelection(
            bookId = bookId,
            selectedType = selection.selectedType,
            selectedId = selection.selectedId,
            updatedAt = selection.updatedAt
        )
    }

    private suspend fun enableInternal(
        bookId: String,
        lang: String,
        position: String,
        chapterId: String?
    ): Result<MultiRoleBookState> {
        // Loaded before the remote call so the merge in toBookState can keep locally held fields.
        val localState = localDataSource.loadBookState(bookId)
        return when (val remote = remoteDataSource.getChapterStatus(bookId, lang, position, chapterId)) {
            is Result.Success -> {
                val domainModel = remote.data.toBookState(bookId, lang, position, chapterId, localState)
                localDataSource.saveBookState(domainModel)
                Result.Success(domainModel)
            }
            is Result.Error -> remote
            is Result.EmptyData -> Result.Failed(-1, "enable returned empty data")
            is Result.Failed -> remote
            Result.Idle -> Result.Idle
        }
    }

    private suspend fun saveSelection(
        bookId: String,
        selectedType: MultiRolePlanType,
        selectedId: String?,
        updatedAt: Long
    ) {
        // NONE is not stored as a selection row; removeStaleData receives the timestamp instead.
        // Any other type is saved with a null id stored as an empty string.
        when (selectedType) {
            MultiRolePlanType.NONE -> localDataSource.removeStaleData(bookId, updatedAt)
            else -> localDataSource.saveSelection(
                bookId,
                MultiRoleSelected(
                    selectedType = selectedType,
                    selectedId = selectedId.orEmpty(),
                    updatedAt = updatedAt
                )
            )
        }
    }

    private suspend fun patchPlanSummaryName(
        bookId: String,
        contentResourceId: String,
        planId: String,
        planName: String
    ) {
        val summaries = localDataSource.loadPlanSummaries(bookId)
        // Returns early when the plan is not stored locally, so no write happens; the following
        // full refresh is expected to add it.
        if (summaries.none { it.planId == planId }) return
        // Only the matching summary's name is changed. The whole list is still written back even
        // when the name was already equal.
        val updated = summaries.map { summary ->
            if (summary.planId == planId && summary.name != planName) {
                summary.copy(name = planName)
            } else {
                summary
            }
        }
        localDataSource.replacePlanSummaries(bookId, contentResourceId, updated)
    }

    private suspend fun patchPlanSummaryNameQuietly(
        bookId: String,
        contentResourceId: String,
        planId: String,
        planName: String
    ) {
        // Calls patchPlanSummaryName with the same arguments and adds nothing around it.
        patchPlanSummaryName(bookId, contentResourceId, planId, planName)
    }

    private fun isSelectionMatching(
        localSelection: MultiRoleSelected?,
        requestedType: MultiRolePlanType,
        requestedId: String?
    ): Boolean {
        // For NONE only the type is compared and ids are ignored. For other types both type and id
        // must match; a missing local selection never matches.
        return when (requestedType) {
            MultiRolePlanType.NONE -> localSelection?.selectedType == MultiRolePlanType.NONE
            else -> localSelection?.selectedType == requestedType &&
                localSelection.selectedId == requestedId
        }
    }

    private suspend fun requireContentResourceId(bookId: String): String? {
        // The single gate for remote calls: null when the book has no stored state or no resource
        // id.
        return localDataSource.loadBookState(bookId)?.contentResourceId
    }

    /**
     * remoteUpdatedAt >= localUpdatedAt 时远端优先（相等时也以远端为准）。
     */
    private fun isRemoteNewer(
        localSelection: MultiRoleSelected?,
        remoteSelection: MultiRoleSelected
    ): Boolean {
        // Equal timestamps favour remote, so a server echo carrying the same updatedAt as the
        // optimistic write replaces it with the server's values.
        return localSelection == null || remoteSelection.updatedAt >= localSelection.updatedAt
    }

    /** 由本地状态、选择和方案摘要组装方案列表；选择类型为 NONE 时不带选择 */
    private fun buildVoicePlans(
        bookId: String,
        state: MultiRoleBookState?,
        selected: MultiRoleSelected?,
        summaries: List<MultiRoleVoicePlanSummary>
    ): Result<MultiRoleVoicePlans> {
        // With no stored book state the list is reported as not enabled, even when summaries or a
        // selection exist.
        if (state == null) return notEnabledFailure()

        // Only the first SMART summary is used. Summaries whose type is neither SMART nor CUSTOM
        // are left out of the result.
        val smart = summaries.firstOrNull { it.planType == MultiRolePlanType.SMART }
        val custom = summaries.filter { it.planType == MultiRolePlanType.CUSTOM }
        return Result.Success(
            MultiRoleVoicePlans(
                bookId = bookId,
                contentResourceId = state.contentResourceId,
                selected = selected?.takeIf { it.selectedType != MultiRolePlanType.NONE },
                smartPlan = smart,
                customPlans = custom
            )
        )
    }

    // The fallback used whenever no state is stored; callers of this method never persist it.
    internal fun createDefaultBookState(bookId: String): MultiRoleBookState {
        return MultiRoleBookState(
            bookId = bookId,
            sharedParseStatus = MultiRoleParseStatus.NOT_ENABLED
        )
    }

    private fun <T> notEnabledFailure(): Result<T> {
        // Shared by every path that lacks stored state, a resource id or a cached plan detail.
        return Result.Failed(MR_VOICE_NOT_ENABLED_ERROR_CODE, MR_VOICE_NOT_ENABLED_ERROR_MESSAGE)
    }

    private fun <T> unavailableStatusFailure(status: MultiRoleParseStatus): Result<T> {
        // Uses the same code 2 as the not-enabled failure; only the message, which includes the
        // current parse status, tells the two apart.
        return Result.Failed(
            MR_VOICE_NOT_ENABLED_ERROR_CODE,
            "$MR_VOICE_NOT_READY_ERROR_MESSAGE while status=$status"
        )
    }

    // Error code 2 marks both "not enabled" and "not ready" failures from this class, while
    // enableInternal uses -1 for empty remote data.
    companion object {
        private const val TAG = "MultiRoleRepo"
        private const val MR_VOICE_NOT_ENABLED_ERROR_CODE = 2
        private const val MR_VOICE_NOT_ENABLED_ERROR_MESSAGE = "Multi-role has not been enabled for this book"
        private const val MR_VOICE_NOT_READY_ERROR_MESSAGE = "Multi-role voice plans are unavailable"
    }
}
