/*
 * Runs the multi-role read-aloud panel: it decides whether the entry is shown, mirrors the
 * server's shared parse status and voice plans into one CalveViaSnapshot, and drives the enable
 * flow from upload to the enable request. Every state change goes through updateSnapshot, which
 * replaces the snapshot and publishes its mapped PanelState on the flow returned by getUiState.
 * attachBook runs the entry gate, which starts a combined status-and-plans observer whose
 * emissions pass through applyStatusAndPlans and handleStatusTransition. That transition starts
 * polling while the status is QUEUED or PROCESSING, and triggers one plan refresh on first
 * reaching a ready status. Several Jobs and flags are plain mutable fields shared by every
 * coroutine launched in scope, and detachBook cancels all of them.
 */
package com.solviria.app.reader.usecase

import com.blankj.utilcode.util.ToastUtils
import com.solviria.app.core.model.Result
import com.solviria.app.reader.data.bookstate.repository.ReaderBookStateRepository
import com.solviria.app.reader.data.multirole.model.MultiRoleBookState
import com.solviria.app.reader.data.multirole.model.MultiRoleConfig
import com.solviria.app.reader.data.multirole.model.MultiRoleParseStatus
import com.solviria.app.reader.data.multirole.model.MultiRolePlanType
import com.solviria.app.reader.data.multirole.model.MultiRoleVoicePlans
import com.solviria.app.reader.data.multirole.repository.MultiRoleRepository
import com.solviria.app.reader.manager.conversion.preparation.UploadPreparationUseCase
import com.solviria.app.reader.tts.multirole.CalveViaErrorType
import com.solviria.app.reader.tts.multirole.CalveViaParsingStage
import com.solviria.app.reader.utils.ReaderLanguageResolver
import com.solviria.app.resource.R
import app.log.ReaderLogger
import book.transfer.TaskResult
import calvevia.CalveViaFailure
import calvevia.CalveViaSnapshot
import calvevia.CalveViaUiStateMapper
import calvevia.PanelState
import calvevia.findSelectedPlan
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine

/**
 * 多角色朗读 Panel 入口 UseCase。
 *
 * 入参：
 * - [OpenPanelParams]：
 *   - [OpenPanelParams.bookId]：阅读书籍 ID。
 *   - [OpenPanelParams.language]：展示用语言。
 * - [EnableParams]：
 *   - [EnableParams.bookId]：启用目标书籍 ID。
 *   - [EnableParams.language]：启用时使用的语言编码。
 *   - [EnableParams.position]：从当前阅读锚点换算后的服务端位置字符串。
 *   - [EnableParams.bookFilePath]：未上传时小说格式转换需要的本地文件路径。
 *
 * 暴露方法及入参：
 * - [attachBook]：OpenPanelParams，必传。绑定书籍并开始后续状态同步。
 * - [detachBook]：无参数。解绑当前书籍并取消流。
 * - [enable]：EnableParams，必传。校验基础条件、上传准备并启用。
 * - [markNotEnabled]：无参数。外部确认未启用状态时清理中间态。
 * - [selectPlan]：
 *   - [selectPlan.bookId]：目标书籍 ID。
 *   - [selectPlan.planType]：目标方案类型。
 *   - [selectPlan.planId]：目标方案 ID。
 * - [retryRefreshPlansIfNeeded]：bookId，必传。在方案加载失败后重试刷新方案列表。
 * - [refreshEnablingProgress]：无参数。切换到启用中的进度展示，不改变启用状态。
 *
 * 完整逻辑概述：
 * - 该类是多角色朗读的唯一入口，控制书籍绑定、状态轮询、方案刷新、启用校验和选择保存。
 * - attachBook 使用纯内存 StateFlow 承载 UI 状态；某一能力失败只写入失败态，不吞默认成功。
 */
class MultiRoleVoicePanelUseCase(
    private val scope: CoroutineScope,
    private val multiRoleRepositoryProvider: () -> MultiRoleRepository?,
    private val readerBookStateRepositoryProvider: () -> ReaderBookStateRepository?,
    private val isMultiRoleTtsValidProvider: suspend () -> Result<Boolean>,
    private val uploadPreparationUseCaseProvider: () -> UploadPreparationUseCase?,
    private val isPdfBookProvider: () -> Boolean,
    private val pollingIntervalMs: Long = 3_000L
) {

    /**
     * Moves the shown progress up by one point every ENABLING_TICK_MS while the stage stays
     * Enabling, so the bar moves while the enable request is pending. It cancels any earlier
     * ticker first, so at most one runs. Example: starting from 30, it reaches 44 after 14 ticks
     * (about 4.9 s), then idles because ENABLING_PROGRESS_MAX_BEFORE_SYNC caps it.
     */
    private fun startEnablingProgressTicker() {
        cancelEnablingProgressTicker()
        enablingProgressJob = scope.launch {
            while (isActive) {
                delay(ENABLING_TICK_MS)
                // Ends the ticker once another step has replaced the Enabling stage, for example
                // applyStatusAndPlans or markNotEnabled.
                if (uiSnapshot.parsingStage != CalveViaParsingStage.Enabling) return@launch
                val current = uiSnapshot.progressPercent ?: 0
                // 等待服务端返回前缓慢推进进度，不超过同步前上限
                if (current < ENABLING_PROGRESS_MAX_BEFORE_SYNC) {
                    // updateProgressTarget only moves forward, so this tick does nothing if a sync
                    // has already pushed progress past current + 1.
                    updateProgressTarget((current + 1).coerceAtMost(ENABLING_PROGRESS_MAX_BEFORE_SYNC))
                }
            }
        }
    }

    /**
     * Starts one loop that calls syncBookState every pollingIntervalMs. It runs only while the
     * panel is visible and handleStatusTransition has set shouldPoll. A second call while the job
     * is alive does nothing. The first sync happens after one full interval, not at once.
     */
    private fun startPollingIfNeeded(bookId: String) {
        if (!panelVisible || !shouldPoll) {
            ReaderLogger.debug(TAG, "polling skip: bookId=${bookId}, panelVisible=${panelVisible}, shouldPoll=${shouldPoll}")
            return
        }
        if (pollingJob?.isActive == true) {
            ReaderLogger.debug(TAG, "polling skip: already active, bookId=${bookId}")
            return
        }
        // Without a repository no polling starts, and no error is written to the snapshot.
        val repository = multiRoleRepositoryProvider.invoke() ?: return
        ReaderLogger.info(TAG, "polling start: bookId=${bookId}, intervalMs=${pollingIntervalMs}")
        pollingJob = scope.launch {
            while (isActive) {
                delay(pollingIntervalMs)
                val result = repository.syncBookState(bookId)
                if (result is Result.Success) {
                    val status = result.data.sharedParseStatus
                    // This loop only drives the progress bar. The status and stage on the snapshot
                    // are changed by applyStatusAndPlans, not here.
                    updateProgressForStatus(status, result.data.progressPercent)
                    ReaderLogger.debug(TAG, "polling tick: bookId=${bookId}, status=${status}, progressPercent=${result.data.progressPercent}")
                    // The loop stops itself once the status leaves QUEUED/PROCESSING, for example
                    // on SUCCESS, FAILED or NOT_ENABLED.
                    if (status != MultiRoleParseStatus.QUEUED && status != MultiRoleParseStatus.PROCESSING) {
                        stopPolling()
                    }
                } else {
                    ReaderLogger.warn(TAG, "polling failed: bookId=${bookId}, result=${result}")
                    // A failed sync records RefreshStatusFailed but keeps looping, so the next
                    // tick retries after another interval. A later successful tick does not clear
                    // this error.
                    setBlockingError(
                        CalveViaErrorType.RefreshStatusFailed,
                        CalveViaFailure.fromResult(result, CalveViaErrorType.RefreshStatusFailed)
                    )
                    ReaderLogger.info(TAG, "polling continue after failure: bookId=${bookId}")
                }
            }
        }
    }

    private fun cancelEnablingProgressTicker() {
        enablingProgressJob?.cancel()
        enablingProgressJob = null
    }

    /**
     * Cancels and forgets the polling job. The log line is written only when a live job is
     * stopped, so repeated calls stay quiet.
     */
    private fun stopPolling() {
        if (pollingJob?.isActive == true) {
            ReaderLogger.info(TAG, "polling stop")
        }
        pollingJob?.cancel()
        pollingJob = null
    }

    /**
     * Launches one refreshVoicePlans call unless one is already running. On success it only clears
     * a RefreshPlansFailed error and writes no plans to the snapshot itself. On failure it records
     * the error type that retryRefreshPlansIfNeeded looks for.
     */
    private fun triggerRefreshPlansOnce(bookId: String) {
        if (refreshPlansJob?.isActive == true) {
            ReaderLogger.debug(TAG, "refreshPlans skip: job already active, bookId=${bookId}")
            return
        }
        val repository = multiRoleRepositoryProvider.invoke() ?: return
        ReaderLogger.info(TAG, "refreshPlans start: bookId=${bookId}")
        refreshPlansJob = scope.launch {
            val result = repository.refreshVoicePlans(bookId)
            if (result is Result.Success) {
                clearRefreshPlansFailure()
            } else {
                // Dropping the pending flag means the next applyStatusAndPlans emission computes
                // no RefreshingPlans stage for this book.
                plansRefreshPending = false
                setBlockingError(
                    CalveViaErrorType.RefreshPlansFailed,
                    CalveViaFailure.fromResult(result, CalveViaErrorType.RefreshPlansFailed)
                )
            }
            // The guard above checks isActive, so a job that was cancelled and left in the field
            // does not block a later refresh either.
            refreshPlansJob = null
        }
    }

    /**
     * Keeps one combined observer per attached book. It is reused only when the bookId matches,
     * the attached flag is set and the job is alive. Otherwise every job tied to the previous book
     * is cancelled and the per-book flags are reset before the new collector starts.
     * bookStateObserverJob is left running.
     */
    private fun ensureObservers(repository: MultiRoleRepository, bookId: String) {
        if (observersAttached && attachedBookId == bookId && observersJob?.isActive == true) {
            ReaderLogger.debug(TAG, "ensureObservers skip: observer already active, bookId=${bookId}")
            return
        }
        ReaderLogger.info(TAG, "ensureObservers reset/start: bookId=${bookId}")
        observersJob?.cancel()
        stopPolling()
        cancelEnablingProgressTicker()
        refreshPlansJob?.cancel()
        attachedBookId = bookId
        observersAttached = true
        shouldPoll = false
        // With lastParseStatus cleared, the first ready status seen by the new observer counts as
        // a first arrival, so handleStatusTransition refreshes plans once again.
        lastParseStatus = null
        plansRefreshPending = false
        observersJob = scope.launch {
            // combine waits until both flows have emitted once. After that it passes the latest
            // pair to applyStatusAndPlans whenever either flow changes.
            combine(
                repository.observeStatus(bookId),
                repository.observeVoicePlans(bookId)
            ) { bookState, plansResult -> bookState to plansResult }
                .collect { (bookState, plansResult) -> applyStatusAndPlans(bookId, bookState, plansResult) }
        }
    }

    /**
     * This is the only writer of uiSnapshot, so the published PanelState always matches the latest
     * snapshot. Because StateFlow skips a value equal to the current one, a transform that maps to
     * the same state emits nothing new.
     */
    private fun updateSnapshot(transform: CalveViaSnapshot.() -> CalveViaSnapshot) {
        uiSnapshot = uiSnapshot.transform()
        uiStateFlow.value = CalveViaUiStateMapper.map(uiSnapshot)
        val snapshot = uiSnapshot
        ReaderLogger.debug(
            TAG,
            "uiState=${uiStateFlow.value.javaClass.simpleName}, status=${snapshot.sourceStatus}, stage=${snapshot.parsingStage}, " +
                "plansLoading=${snapshot.plansLoading}, errorType=${snapshot.errorType}, entryVisible=${snapshot.entryVisible}"
        )
    }

    /**
     * Hides the entry and clears stage and loading. Status, plans, progress and any error stay in
     * the snapshot.
     */
    private fun CalveViaSnapshot.hiddenSnapshot(): CalveViaSnapshot =
        copy(entryVisible = false, parsingStage = null, plansLoading = false)

    /**
     * Copies the same fields as hiddenSnapshot. It is used where the post-sync check hides a book
     * that is not a novel.
     */
    private fun CalveViaSnapshot.hiddenSnapshotAfterSync(): CalveViaSnapshot =
        copy(entryVisible = false, parsingStage = null, plansLoading = false)

    /**
     * Maps a server status onto the 0–95 display scale. QUEUED creeps 2 points from the current
     * value (30 if none) up to 58. PROCESSING without a percent creeps the same way from 45.
     * PROCESSING with a percent goes through processingProgress. Example: QUEUED at 40 targets 42;
     * PROCESSING at 60% targets 60*50/100+45 = 75. Ready, NOT_ENABLED and FAILED leave progress as
     * it is.
     */
    private fun updateProgressForStatus(status: MultiRoleParseStatus, progressPercent: Int?) {
        when (status) {
            MultiRoleParseStatus.QUEUED -> updateProgressTarget(
                ((uiSnapshot.progressPercent ?: UPLOAD_PROGRESS_WINDOW_SIZE) + 2).coerceAtMost(STATUS_TRANSITION_HOLD_MAX)
            )
            MultiRoleParseStatus.PROCESSING -> if (progressPercent == null) {
                updateProgressTarget(
                    ((uiSnapshot.progressPercent ?: PROCESSING_PROGRESS_START) + 2).coerceAtMost(STATUS_TRANSITION_HOLD_MAX)
                )
            } else {
                updateProgressTarget(processingProgress(progressPercent))
            }
            MultiRoleParseStatus.PARTIAL_SUCCESS,
            MultiRoleParseStatus.PARTIAL_RETRY_REQUIRED,
            MultiRoleParseStatus.SUCCESS,
            MultiRoleParseStatus.NOT_ENABLED,
            MultiRoleParseStatus.FAILED -> Unit
        }
    }

    /**
     * Cancels the observer, plan-refresh, polling and ticker jobs. When keepBookStateObserver is
     * true, the book-state observer survives so a later isNovel change can reopen the gate. Flags
     * such as observersAttached and shouldPoll are not touched here; callers reset them.
     */
    private fun clearActivePanelJobs(keepBookStateObserver: Boolean) {
        ReaderLogger.debug(TAG, "clearActivePanelJobs: observe/polling/refreshPlans, keepBookStateObserver=${keepBookStateObserver}")
        observersJob?.cancel()
        observersJob = null
        refreshPlansJob?.cancel()
        refreshPlansJob = null
        stopPolling()
        cancelEnablingProgressTicker()
        if (!keepBookStateObserver) {
            bookStateObserverJob?.cancel()
            bookStateObserverJob = null
        }
    }

    private fun clearPanelError() {
        updateSnapshot { copy(errorType = null, lastFailure = null) }
    }

    /**
     * Clears only a RefreshPlansFailed error, so an unrelated error such as SyncStatusFailed stays
     * on the panel.
     */
    private fun clearRefreshPlansFailure() {
        if (uiSnapshot.errorType == CalveViaErrorType.RefreshPlansFailed) {
            clearPanelError()
        }
    }

    /**
     * Watches the reader's book state and re-runs applyEntryGate with a sync when a book whose
     * entry is hidden turns out to be a novel. Each emission reads attachedParams afresh, so it
     * uses whatever params are current. After detachBook clears them, emissions are ignored.
     */
    private fun ensureBookStateObserver(bookId: String, language: String?, repository: MultiRoleRepository) {
        val bookStateRepository = readerBookStateRepositoryProvider.invoke()
        if (bookStateRepository == null) {
            ReaderLogger.warn(TAG, "ensureBookStateObserver skipped: readerBookStateRepository is null")
            return
        }
        // attachBook calls this before assigning attachedParams, so the check compares against the
        // previous attach. Attaching the same book and language again keeps the running observer.
        if (attachedParams == OpenPanelParams(bookId, language) && bookStateObserverJob?.isActive == true) {
            ReaderLogger.debug(TAG, "ensureBookStateObserver skip: observer already active, bookId=${bookId}")
            return
        }
        bookStateObserverJob?.cancel()
        ReaderLogger.info(TAG, "ensureBookStateObserver start: bookId=${bookId}")
        bookStateObserverJob = scope.launch {
            bookStateRepository.observeBookState(bookId).collect { bookState ->
                val params = attachedParams ?: return@collect
                // 书籍打开后才被识别为小说时，重新走一次入口门禁
                if (!entryVisible && bookState?.isNovel == true) {
                    applyEntryGate(params, repository, triggerSync = true, source = "ensureBookStateObserver")
                }
            }
        }
    }

    /**
     * A negative limit from the config is shown as 0.
     */
    private fun CalveViaSnapshot.configSnapshot(config: MultiRoleConfig): CalveViaSnapshot =
        copy(customPlanLimit = config.customPlanLimit.coerceAtLeast(0))

    /**
     * Records the error and stops the loading state. entryVisible is copied from the use case's
     * own flag so the snapshot follows the last gate result. Stage, status and progress are kept.
     */
    private fun setBlockingError(
        errorType: CalveViaErrorType,
        failure: CalveViaFailure?
    ) {
        ReaderLogger.warn(TAG, "setBlockingError: type=${errorType}, failure=${failure}")
        updateSnapshot {
            copy(
                entryVisible = this@MultiRoleVoicePanelUseCase.entryVisible,
                plansLoading = false,
                errorType = errorType,
                lastFailure = failure
            )
        }
    }

    /**
     * Stores the status, sets shouldPoll only for QUEUED/PROCESSING, and reacts to it. Polling
     * starts for those two states and stops for all others. A plan refresh is triggered only when
     * a ready status follows a non-ready or unknown one. Example: PROCESSING→SUCCESS refreshes;
     * SUCCESS→PARTIAL_SUCCESS does not.
     */
    private fun handleStatusTransition(bookId: String, status: MultiRoleParseStatus) {
        val previous = lastParseStatus
        lastParseStatus = status
        shouldPoll = status == MultiRoleParseStatus.QUEUED || status == MultiRoleParseStatus.PROCESSING
        ReaderLogger.info(TAG, "status transition: bookId=${bookId}, previous=${previous}, current=${status}")
        when (status) {
            MultiRoleParseStatus.QUEUED,
            MultiRoleParseStatus.PROCESSING -> startPollingIfNeeded(bookId)
            MultiRoleParseStatus.PARTIAL_SUCCESS,
            MultiRoleParseStatus.PARTIAL_RETRY_REQUIRED,
            MultiRoleParseStatus.SUCCESS -> {
                stopPolling()
                // 仅在首次进入可用状态时刷新一次方案
                if (previous == MultiRoleParseStatus.PARTIAL_SUCCESS ||
                    previous == MultiRoleParseStatus.PARTIAL_RETRY_REQUIRED ||
                    previous == MultiRoleParseStatus.SUCCESS
                ) return
                // Set before the launch so the stage computed right after this call, in
                // applyStatusAndPlans or enabledSnapshot, is RefreshingPlans.
                plansRefreshPending = true
                triggerRefreshPlansOnce(bookId)
            }
            MultiRoleParseStatus.NOT_ENABLED,
            MultiRoleParseStatus.FAILED -> stopPolling()
        }
    }

    /**
     * Runs on each observer emission. Plans are shown only for PARTIAL_SUCCESS,
     * PARTIAL_RETRY_REQUIRED or SUCCESS. For other statuses, or a non-Success plansResult, the
     * smart, custom and selected plans are cleared. The pending flag is settled before
     * handleStatusTransition, which may set it again, and the stage is computed after both.
     */
    private fun applyStatusAndPlans(
        bookId: String,
        bookState: MultiRoleBookState,
        plansResult: Result<MultiRoleVoicePlans>
    ) {
        val status = bookState.sharedParseStatus
        val plansReady = status == MultiRoleParseStatus.PARTIAL_SUCCESS ||
            status == MultiRoleParseStatus.PARTIAL_RETRY_REQUIRED ||
            status == MultiRoleParseStatus.SUCCESS
        val plans = (plansResult as? Result.Success)?.data
        val readySmartPlan = if (plansReady) plans?.smartPlan else null
        val readyCustomPlans = if (plansReady) plans?.customPlans ?: emptyList() else emptyList()
        // The temporary snapshot holds only the plans about to be shown, so the selection is
        // matched against those lists rather than the old snapshot.
        val readySelectedPlan = if (plansReady) {
            findSelectedPlan(
                CalveViaSnapshot(
                    entryVisible = true,
                    customPlanLimit = uiSnapshot.customPlanLimit,
                    smartPlan = readySmartPlan,
                    customPlans = readyCustomPlans
                ),
                plans?.selected
            )
        } else {
            null
        }
        // Arriving plans end a pending refresh. An empty result keeps the refresh pending, so the
        // stage stays RefreshingPlans until plans appear or the refresh fails.
        if (plansReady && plansRefreshPending && (readySmartPlan != null || readyCustomPlans.isNotEmpty())) {
            ReaderLogger.info(
                TAG,
                "plans ready for display: bookId=${bookId}, smart=${readySmartPlan != null}, customCount=${readyCustomPlans.size}"
            )
            plansRefreshPending = false
            clearRefreshPlansFailure()
        }
        handleStatusTransition(bookId, status)
        val currentStage = uiSnapshot.parsingStage
        // QUEUED/PROCESSING gives PollingStatus, and ready with a pending refresh gives
        // RefreshingPlans. NOT_ENABLED during Uploading or Enabling keeps that stage, so an
        // emission that still reports NOT_ENABLED does not reset the enable flow. Everything else
        // clears the stage.
        val stage = when {
            status == MultiRoleParseStatus.QUEUED || status == MultiRoleParseStatus.PROCESSING ->
                CalveViaParsingStage.PollingStatus
            plansReady && plansRefreshPending -> CalveViaParsingStage.RefreshingPlans
            status == MultiRoleParseStatus.NOT_ENABLED &&
                (currentStage == CalveViaParsingStage.Uploading || currentStage == CalveViaParsingStage.Enabling) ->
                currentStage
            else -> null
        }
        // plansLoading follows the stage: it is true whenever a stage is set.
        updateSnapshot {
            copy(
                entryVisible = true,
                sourceStatus = status,
                progressPercent = if (plansReady && stage == CalveViaParsingStage.RefreshingPlans) {
                    // Written straight into the snapshot, so it goes past the 95 cap that
                    // updateProgressTarget applies.
                    REFRESH_PLANS_PROGRESS
                } else {
                    progressPercent
                },
                parsingStage = stage,
                selectedPlan = readySelectedPlan,
                smartPlan = readySmartPlan,
                customPlans = readyCustomPlans,
                plansLoading = stage != null
            )
        }
    }

    /** 只向前推进进度，展示上限为 [ENABLING_PROGRESS_DISPLAY_CAP]。 */
    private fun updateProgressTarget(target: Int) {
        // Example: with current progress 50, a target of 48 is ignored and a target of 120 becomes
        // 95. A null current counts as 0. Lowering the bar needs a direct copy such as
        // uploadingSnapshot or notEnabledSnapshot.
        val clamped = target.coerceIn(0, ENABLING_PROGRESS_DISPLAY_CAP)
        if (clamped <= (uiSnapshot.progressPercent ?: 0)) return
        updateSnapshot { copy(progressPercent = clamped) }
    }

    /**
     * Maps 0–100 into 45–95 using integer division. 0 gives 45, 37 gives 18+45 = 63, and 100 gives
     * 95. Values outside 0–100 are clamped first.
     */
    private fun processingProgress(processingPercent: Int): Int {
        return processingPercent.coerceIn(0, 100) * PROCESSING_PROGRESS_WINDOW / 100 + PROCESSING_PROGRESS_START
    }

    /**
     * Maps 0–100 into 0–30. Example: 50 gives 15 and 99 gives 2970/100 = 29.
     */
    private fun uploadProgress(uploadPercent: Int): Int {
        return uploadPercent.coerceIn(0, 100) * UPLOAD_PROGRESS_WINDOW_SIZE / 100
    }

    /**
     * A Failed result with this error code gets its own toast. Any other result, including other
     * Failed codes, gets the generic one. This shows toasts only; the caller writes the error
     * state.
     */
    private fun handleEnableError(result: Result<*>) {
        if (result is Result.Failed && result.errorCode == ENABLE_ERROR_CODE_ONE_BOOK_AT_A_TIME) {
            ToastUtils.showShort(R.string.str_multi_role_only_one_book_at_a_time)
            return
        }
        showRequestFailedToast()
    }

    private fun showRequestFailedToast() {
        ToastUtils.showShort(R.string.str_request_failed_please_try_again)
    }

    /**
     * The progress scale is shared across stages: upload 0–30, enabling ticker up to 44,
     * processing 45–95, status creep held at 58, display cap 95, and 100 only for plan refresh.
     */
    companion object {
        private const val TAG = "MultiRoleVoicePanelUC"

        private const val ENABLING_PROGRESS_MAX_BEFORE_SYNC = 44
        private const val ENABLING_PROGRESS_DISPLAY_CAP = 95
        private const val ENABLING_TICK_MS = 350L

        private const val STATUS_TRANSITION_HOLD_MAX = 58

        private const val UPLOAD_PROGRESS_WINDOW_SIZE = 30

        private const val PROCESSING_PROGRESS_START = 45

        private const val PROCESSING_PROGRESS_WINDOW = 50

        private const val REFRESH_PLANS_PROGRESS = 100

        private const val ENABLE_ERROR_CODE_ONE_BOOK_AT_A_TIME = 270006
    }

    /**
     * These jobs may be null or finished. Guards test isActive rather than null.
     */
    private var observersJob: Job? = null
    private var pollingJob: Job? = null
    private var refreshPlansJob: Job? = null
    private var bookStateObserverJob: Job? = null
    private var enablingProgressJob: Job? = null

    /**
     * Written only by setPanelVisible and detachBook; it gates polling.
     */
    private var panelVisible: Boolean = false
    private var attachedBookId: String? = null
    private var observersAttached: Boolean = false
    /**
     * True only while the last status handled was QUEUED or PROCESSING. It lets
     * setPanelVisible(true) resume polling.
     */
    private var shouldPoll: Boolean = false
    /**
     * The previous status, used to spot a first arrival at a ready state. It is null after an
     * observer reset.
     */
    private var lastParseStatus: MultiRoleParseStatus? = null
    /**
     * True while a plan refresh is expected. It selects the RefreshingPlans stage and is cleared
     * when plans arrive or the refresh fails.
     */
    private var plansRefreshPending: Boolean = false

    /**
     * Result of the last entry gate. enable, refreshEnablingProgress and markNotEnabled do nothing
     * while it is false.
     */
    private var entryVisible: Boolean = false
    private var uiSnapshot: CalveViaSnapshot = CalveViaSnapshot(entryVisible = false)
    private var attachedParams: OpenPanelParams? = null

    /**
     * Starts as Hidden and changes only through updateSnapshot.
     */
    private val uiStateFlow = MutableStateFlow<PanelState>(PanelState.Hidden())
    private val uiState: StateFlow<PanelState> = uiStateFlow.asStateFlow()

    /**
     * Hiding stops polling only; observers keep running. Showing resumes polling for the attached
     * book when shouldPoll is still set.
     */
    fun setPanelVisible(visible: Boolean) {
        panelVisible = visible
        ReaderLogger.info(TAG, "setPanelVisible: visible=$visible, attachedBookId=$attachedBookId, shouldPoll=$shouldPoll")
        if (!visible) {
            stopPolling()
            return
        }
        attachedBookId?.let { startPollingIfNeeded(it) }
    }

    /**
     * 首次打开 Panel 时绑定书籍，并开始观察阅读态与多角色 plans。
     *
     * @param params.bookId 当前阅读书籍 ID。
     * @param params.language 当前阅读语言编码。
     * @return 无返回值。entryVisible 写入 uiSnapshot。
     */
    suspend fun attachBook(params: OpenPanelParams) {
        val bookId = params.bookId
        ReaderLogger.info(TAG, "attachBook start: bookId=${bookId}, language=${params.language}")

        val repository = multiRoleRepositoryProvider.invoke()
        if (repository == null) {
            // The params are stored even here, but no gate or observer runs, so entryVisible keeps
            // its previous value.
            attachedParams = params
            ReaderLogger.error(TAG, "attachBook failed: multiRoleRepository is null")
            setBlockingError(CalveViaErrorType.SyncStatusFailed, CalveViaFailure(
                    errorType = CalveViaErrorType.SyncStatusFailed,
                    message = "multiRoleRepository is null"
                ))
            return
        }

        // The book-state observer is checked before attachedParams is overwritten, then the gate
        // runs with a server sync.
        ensureBookStateObserver(bookId, params.language, repository)
        attachedParams = params
        applyEntryGate(params, repository, triggerSync = true, source = "attachBook")
    }

    /**
     * 关闭 Panel 时解绑书籍，并取消所有由 UseCase 持有的异步流。
     *
     * @return 无参数。清空 attachedBookId、pollingJob、refreshPlansJob、bookStateObserverJob 等运行态。
     */
    fun detachBook() {
        // Cancels every job, including the book-state observer, and clears the attachment flags.
        // uiSnapshot and the published state keep their last values. lastParseStatus and
        // plansRefreshPending are reset only by the next ensureObservers.
        ReaderLogger.info(TAG, "detachBook called: clear all running jobs")
        panelVisible = false
        attachedBookId = null
        observersAttached = false
        shouldPoll = false
        entryVisible = false
        attachedParams = null
        clearActivePanelJobs(keepBookStateObserver = false)
    }

    /**
     * 启用多角色朗读。
     * 入参：
     * - [EnableParams.bookId]：启用目标书籍 ID。
     * - [EnableParams.language]：启用时使用的语言编码。
     * - [EnableParams.position]：从当前阅读锚点换算后的服务端位置字符串。
     * - [EnableParams.bookFilePath]：未上传时小说格式转换需要的本地文件路径。
     *
     * @return 无返回值。入口不可见时直接返回；上传准备和启用接口失败时将对应错误写入 uiSnapshot。
     */
    suspend fun enable(params: EnableParams) {
        val bookId = params.bookId
        ReaderLogger.info(TAG, "enable start: bookId=${bookId}, lang=${params.language}, position=${params.position}")
        if (!entryVisible) {
            ReaderLogger.warn(TAG, "enable ignored because entryVisible=false, bookId=${bookId}")
            return
        }
        val repository = multiRoleRepositoryProvider.invoke()
        if (repository == null) {
            ReaderLogger.error(TAG, "enable failed: multiRoleRepository is null, bookId=${bookId}")
            showRequestFailedToast()
            setBlockingError(CalveViaErrorType.EnableFailed, CalveViaFailure(
                    errorType = CalveViaErrorType.EnableFailed,
                    message = "multiRoleRepository is null"
                ))
            return
        }

        // The Enabling stage, with its error cleared, is set before observers start. A NOT_ENABLED
        // emission from the new observer then keeps that stage instead of clearing it. Upload
        // preparation and the enable request follow.
        refreshEnablingProgress()
        ensureObservers(repository, bookId)
        if (!ensureUploadPrepared(params)) {
            ReaderLogger.warn(TAG, "enable aborted because upload preparation failed, bookId=${bookId}")
            return
        }
        // Enabling starts at no less than 30, the end of the upload window. Example: after an
        // upload it is 30; an already-uploaded book with null progress gets 30; earlier progress
        // of 50 stays 50.
        val enablingPercent = (uiSnapshot.progressPercent ?: 0).coerceAtLeast(UPLOAD_PROGRESS_WINDOW_SIZE)
        updateSnapshot { enablingSnapshot(enablingPercent) }
        startEnablingProgressTicker()
        when (
            val result = repository.getBookStateAtPosition(
                bookId,
                params.language,
                params.position,
                null
            )
        ) {
            is Result.Success -> {
                // The ticker is cancelled before the real status is applied, so it cannot add a
                // point afterwards.
                cancelEnablingProgressTicker()
                val status = result.data.sharedParseStatus
                ReaderLogger.info(TAG, "enable success: bookId=${bookId}, status=${status}, progressPercent=${result.data.progressPercent}")
                updateProgressForStatus(status, result.data.progressPercent)
                // This runs before enabledSnapshot so stageForStatus sees plansRefreshPending.
                // Example: a first SUCCESS sets pending and gives the stage RefreshingPlans with
                // loading on. NOT_ENABLED gives the Enabling stage.
                handleStatusTransition(bookId, status)
                updateSnapshot { enabledSnapshot(status) }
                clearPanelError()
            }
            else -> {
                cancelEnablingProgressTicker()
                ReaderLogger.warn(TAG, "enable failed: bookId=${bookId}, result=${result}")
                // Shows the toast for the failure first, then records EnableFailed on the
                // snapshot.
                handleEnableError(result)
                setBlockingError(CalveViaErrorType.EnableFailed, CalveViaFailure.fromResult(result, CalveViaErrorType.EnableFailed))
            }
        }
    }

    /**
     * 刷新启用中的进度展示，不触发网络请求。
     *
     * @return 无返回值。entryVisible 时切换到启用中阶段并保留当前 progressPercent；连接校验与上传仍由 [enable] 驱动。
     */
    fun refreshEnablingProgress() {
        // Keeps the current percent but sets status NOT_ENABLED and clears any error.
        if (!entryVisible) return
        val percent = uiSnapshot.progressPercent ?: 0
        updateSnapshot { enablingSnapshotWithProgress(percent) }
    }

    /**
     * 上传准备与进度展示；[enable] 入口在做状态初始化之后、后续流程之前调用。
     *
     * @return 上传完成或无需上传返回 true；上传失败、入参非法等失败路径返回 false。
     */
    private suspend fun ensureUploadPrepared(params: EnableParams): Boolean {
        // With no upload use case, or an upload already complete, the book counts as prepared and
        // enable goes on.
        val uploadUseCase = uploadPreparationUseCaseProvider.invoke() ?: return true
        if (uploadUseCase.isUploadComplete(params.bookId)) {
            ReaderLogger.debug(TAG, "upload preparation skipped: already uploaded, bookId=${params.bookId}")
            return true
        }
        val localPath = params.bookFilePath.orEmpty()
        if (localPath.isBlank()) {
            ReaderLogger.warn(TAG, "upload preparation failed: empty bookFilePath, bookId=${params.bookId}")
            showRequestFailedToast()
            setBlockingError(CalveViaErrorType.UploadFailed, CalveViaFailure(
                    errorType = CalveViaErrorType.UploadFailed,
                    message = "bookFilePath is blank while upload is required"
                ))
            return false
        }
        // Resets progress to 0 directly, past the forward-only rule, because the upload window
        // starts from zero.
        updateSnapshot { uploadingSnapshot() }
        ReaderLogger.info(TAG, "upload preparation start: bookId=${params.bookId}, localPath=${localPath}")

        // The result is true only if a Success event arrived. A flow that completes after Progress
        // events alone returns false without a toast or error.
        var uploaded = false
        uploadUseCase.upload(params.bookId, localPath).collect { event ->
            when (event) {
                is TaskResult.Progress -> {
                    val totalPercent = uploadProgress(event.percent)
                    // Written directly, so the bar follows the reported upload percent. Example:
                    // 50% shows 15.
                    updateSnapshot { uploadProgressSnapshot(totalPercent) }
                    ReaderLogger.debug(TAG, "upload progress: bookId=${params.bookId}, upload=${event.percent}, total=${totalPercent}")
                }
                is TaskResult.Success -> {
                    // Pushes progress to the end of the upload window through the forward-only
                    // path.
                    updateProgressTarget(UPLOAD_PROGRESS_WINDOW_SIZE)
                    uploaded = true
                    ReaderLogger.info(TAG, "upload success: bookId=${params.bookId}")
                    clearPanelError()
                }
                is TaskResult.Failure -> {
                    ReaderLogger.warn(TAG, "upload failed: bookId=${params.bookId}, error=${event.error.message}")
                    showRequestFailedToast()
                    setBlockingError(CalveViaErrorType.UploadFailed, CalveViaFailure(
                            errorType = CalveViaErrorType.UploadFailed,
                            message = event.error.message,
                            throwable = event.error
                        ))
                }
            }
        }
        return uploaded
    }

    /**
     * 选择某个方案后写回服务端。
     *
     * @param bookId 目标书籍 ID。
     * @param planType 目标方案类型。
     * @param planId 目标方案 ID。
     * @return [Result<Unit>]。Success 表示服务端已确认；Failed/Error 透传 repository 结果；EmptyData 转为 Failed。
     */
    suspend fun selectPlan(bookId: String, planType: MultiRolePlanType, planId: String): Result<Unit> {
        // Does not touch the snapshot; the caller gets the mapped result. A null repository or
        // EmptyData becomes Failed(-1, …), Success data is replaced by Unit, and Idle passes
        // through.
        ReaderLogger.info(TAG, "selectPlan: bookId=${bookId}, planType=${planType}, planId=${planId}")
        val repository = multiRoleRepositoryProvider.invoke()
            ?: return Result.Failed(-1, "multiRoleRepository is null")
        return when (val result = repository.updateSelection(bookId, planType, planId)) {
            is Result.Success -> {
                ReaderLogger.info(TAG, "selectPlan success: bookId=${bookId}, planType=${planType}, planId=${planId}")
                Result.Success(Unit)
            }
            is Result.Failed, is Result.Error -> result
            is Result.EmptyData -> Result.Failed(-1, result.msg)
            Result.Idle -> Result.Idle
        }
    }

    /**
     * 在 plans 加载失败后手动重试刷新方案列表。
     *
     * @param bookId 当前阅读书籍 ID。
     * @return 未发起重试返回 false；成功发起重试返回 true。
     */
    fun retryRefreshPlansIfNeeded(bookId: String): Boolean {
        // Acts only when the current error is RefreshPlansFailed and the status is ready. It marks
        // the refresh pending and shows RefreshingPlans at 100 with the error cleared. If a
        // refresh job is already running, the snapshot still changes but no second request starts.
        val status = uiSnapshot.sourceStatus
        if (uiSnapshot.errorType != CalveViaErrorType.RefreshPlansFailed || status !in setOf(
                MultiRoleParseStatus.PARTIAL_SUCCESS,
                MultiRoleParseStatus.PARTIAL_RETRY_REQUIRED,
                MultiRoleParseStatus.SUCCESS
            )
        ) return false
        ReaderLogger.info(TAG, "retryRefreshPlansIfNeeded: bookId=${bookId}, status=${status}")
        plansRefreshPending = true
        updateSnapshot { refreshingPlansSnapshot() }
        triggerRefreshPlansOnce(bookId)
        return true
    }

    /**
     * 暴露给 View 层消费的 UI 状态。
     *
     * @return [StateFlow]，发射 Panel 状态（见 [PanelState]）和 Failed 附带错误信息。
     */
    fun getUiState(): StateFlow<PanelState> = uiState

    /**
     * 外部判定未启用时，停止启用进度补间并复位为未启用状态，不请求后端。
     *
     * @return 无返回值。入口不可见时不产生副作用。
     */
    fun markNotEnabled() {
        // Stops the ticker and resets to NOT_ENABLED with null progress and no stage. A following
        // enable therefore starts from the floor of 30.
        if (!entryVisible) return
        cancelEnablingProgressTicker()
        updateSnapshot { notEnabledSnapshot() }
    }

    // region 入口门禁

    /**
     * 入口可见性以 Config、TTS 权限、书籍属性和多角色启用状态的检查结果为准；
     * 通过后按需同步一次服务端状态，同步后仍未启用且非小说时隐藏入口。
     */
    private suspend fun applyEntryGate(
        params: OpenPanelParams,
        repository: MultiRoleRepository,
        triggerSync: Boolean,
        source: String
    ) {
        // If the gate fails, every job but the book-state observer is cancelled, the attachment is
        // forgotten and the entry is hidden. If it passes, observers are ensured and, when asked,
        // reloadBookState runs. After a sync, a non-novel NOT_ENABLED book is hidden and a ready
        // book gets a plan refresh. A failed sync records SyncStatusFailed while the entry stays
        // visible.
        val bookId = params.bookId
        val entryAllowed = resolveEntryVisible(bookId, params.language, repository)
        ReaderLogger.info(TAG, "$source gate result: bookId=${bookId}, gatePassed=${entryAllowed}")
        // Set before anything else so a later setBlockingError copies the gate result into the
        // snapshot.
        entryVisible = entryAllowed
        if (!entryAllowed) {
            // The book-state observer is kept so a book later recognised as a novel can reopen the
            // gate.
            clearActivePanelJobs(keepBookStateObserver = true)
            observersAttached = false
            attachedBookId = null
            shouldPoll = false
            updateSnapshot { hiddenSnapshot() }
            return
        }

        ensureObservers(repository, bookId)
        if (!triggerSync) return

        when (val result = repository.reloadBookState(bookId)) {
            is Result.Success -> {
                ReaderLogger.info(TAG, "$source sync success: bookId=${bookId}, status=${result.data.sharedParseStatus}")
                clearPanelError()
                // Example: a non-novel book passes the gate because syncBookState reported a
                // non-NOT_ENABLED status, but this reload returns NOT_ENABLED, so the entry is
                // hidden again.
                if (shouldHideNonNovelEntryAfterSync(bookId, result.data.sharedParseStatus)) {
                    ReaderLogger.info(TAG, "$source sync resolved hidden non-novel entry: bookId=${bookId}")
                    clearActivePanelJobs(keepBookStateObserver = true)
                    observersAttached = false
                    attachedBookId = null
                    shouldPoll = false
                    entryVisible = false
                    updateSnapshot { hiddenSnapshotAfterSync() }
                } else {
                    when (result.data.sharedParseStatus) {
                        MultiRoleParseStatus.NOT_ENABLED -> Unit
                        MultiRoleParseStatus.PARTIAL_SUCCESS,
                        MultiRoleParseStatus.PARTIAL_RETRY_REQUIRED,
                        MultiRoleParseStatus.SUCCESS -> triggerRefreshPlansOnce(bookId)
                        else -> Unit
                    }
                }
            }
            else -> {
                ReaderLogger.warn(TAG, "$source sync failed: bookId=${bookId}, result=${result}")
                setBlockingError(CalveViaErrorType.SyncStatusFailed, CalveViaFailure.fromResult(result, CalveViaErrorType.SyncStatusFailed))
            }
        }
    }

    /**
     * Checks run in order and any failure returns false: PDF book, config fetch, config disabled,
     * entitlement other than Success(true), then for a non-novel book an enabled server state or a
     * novel found on re-read, and finally language support. The config limit is written to the
     * snapshot even if a later check fails.
     */
    private suspend fun resolveEntryVisible(
        bookId: String,
        language: String?,
        repository: MultiRoleRepository
    ): Boolean {
        if (isPdfBookProvider.invoke()) {
            ReaderLogger.info(TAG, "resolveEntryVisible: hidden for PDF book, bookId=${bookId}")
            return false
        }
        val configResult = repository.getConfig()
        val config = (configResult as? Result.Success)?.data ?: run {
            ReaderLogger.warn(TAG, "resolveEntryVisible: getConfig failed, bookId=${bookId}, result=${configResult}")
            return false
        }
        updateSnapshot { configSnapshot(config) }
        if (!config.enabled) {
            ReaderLogger.info(TAG, "resolveEntryVisible: disabled by config, bookId=${bookId}")
            return false
        }
        val entitlement = isMultiRoleTtsValidProvider()
        if ((entitlement as? Result.Success)?.data != true) {
            ReaderLogger.info(TAG, "resolveEntryVisible: entitlement invalid, bookId=${bookId}")
            return false
        }
        val bookState = readerBookStateRepositoryProvider.invoke()?.getBookState(bookId)
        if (bookState?.isNovel != true) {
            // The || short-circuits, so reloadBookState runs only when syncBookState does not
            // report an enabled state.
            val remoteEnabled = isCachedMultiRoleEnabled(bookId, repository) || isRemoteMultiRoleEnabled(bookId, repository)
            // 远端同步期间可能已识别为小说，重新读取一次阅读态
            val novelDetected = readerBookStateRepositoryProvider.invoke()?.getBookState(bookId)?.isNovel == true
            ReaderLogger.info(
                TAG,
                "resolveEntryVisible: not novel, bookId=${bookId}, isNovel=${bookState?.isNovel}, " +
                    "remoteEnabled=${remoteEnabled}, novelDetectedDuringRemoteSync=${novelDetected}"
            )
            if (!remoteEnabled && !novelDetected) return false
        }
        // The language may be null; ReaderLanguageResolver decides support against the server's
        // list.
        val supported = ReaderLanguageResolver.isSupportedLanguage(language, config.supportedLanguages)
        ReaderLogger.info(
            TAG,
            "resolveEntryVisible final: bookId=${bookId}, language=${language}, supported=${supported}, serverSupported=${config.supportedLanguages}"
        )
        return supported
    }

    /**
     * True only for NOT_ENABLED on a book not known to be a novel. A missing book state counts as
     * not a novel.
     */
    private suspend fun shouldHideNonNovelEntryAfterSync(
        bookId: String,
        status: MultiRoleParseStatus
    ): Boolean {
        if (status != MultiRoleParseStatus.NOT_ENABLED) return false
        return readerBookStateRepositoryProvider.invoke()?.getBookState(bookId)?.isNovel != true
    }

    /**
     * 读取仓库中的多角色书籍状态，sharedParseStatus 存在且不是 NOT_ENABLED 即视为已启用。
     *
     * @return 已启用返回 true；状态缺失或未启用返回 false。
     */
    private suspend fun isCachedMultiRoleEnabled(
        bookId: String,
        repository: MultiRoleRepository
    ): Boolean {
        // Calls syncBookState, the same call polling uses. Any non-Success result leaves the
        // status null, which gives false.
        val fresh = repository.syncBookState(bookId)
        val status = (fresh as? Result.Success)?.data?.sharedParseStatus
        val enabled = status != null && status != MultiRoleParseStatus.NOT_ENABLED
        ReaderLogger.info(TAG, "isCachedMultiRoleEnabled: bookId=${bookId}, status=${status}, enabled=${enabled}")
        return enabled
    }

    /**
     * 发起一次网络请求来判定当前书籍是否已启用多角色朗读。
     *
     * sharedParseStatus 的结果只要不是 NOT_ENABLED 就认为已启用；
     * 任何非 Success 结果都按未启用处理。
     *
     * @param bookId 当前阅读书籍 ID。
     * @param repository 多角色仓库。
     * @return 已启用多角色朗读返回 true；未启用或请求异常返回 false。
     */
    private suspend fun isRemoteMultiRoleEnabled(
        bookId: String,
        repository: MultiRoleRepository
    ): Boolean {
        // For a non-novel book this reload can run again right after in applyEntryGate's own sync,
        // so one gate pass may reload twice.
        val single = repository.reloadBookState(bookId)
        if (single is Result.Success) {
            ReaderLogger.info(TAG, "isRemoteMultiRoleEnabled: bookId=${bookId}, status=${single.data.sharedParseStatus}")
            return single.data.sharedParseStatus != MultiRoleParseStatus.NOT_ENABLED
        }
        ReaderLogger.warn(TAG, "isRemoteMultiRoleEnabled failed: bookId=${bookId}, result=${single}")
        return false
    }

    // endregion

    // region 补间进度

    private fun CalveViaSnapshot.enabledSnapshot(status: MultiRoleParseStatus): CalveViaSnapshot {
        // NOT_ENABLED keeps the Enabling stage with loading on. A ready status shows
        // RefreshingPlans only while a refresh is pending.
        return copy(
            entryVisible = true,
            sourceStatus = status,
            parsingStage = stageForStatus(status),
            plansLoading = stageForStatus(status) != null
        )
    }

    /**
     * Unlike enablingSnapshotWithProgress, this leaves any current error in place.
     */
    private fun CalveViaSnapshot.enablingSnapshot(progressPercent: Int): CalveViaSnapshot {
        return copy(
            entryVisible = true,
            sourceStatus = MultiRoleParseStatus.NOT_ENABLED,
            progressPercent = progressPercent,
            parsingStage = CalveViaParsingStage.Enabling,
            plansLoading = true
        )
    }

    private fun CalveViaSnapshot.uploadingSnapshot(): CalveViaSnapshot {
        return copy(
            entryVisible = true,
            progressPercent = 0,
            parsingStage = CalveViaParsingStage.Uploading,
            plansLoading = true
        )
    }

    private fun CalveViaSnapshot.uploadProgressSnapshot(progressPercent: Int): CalveViaSnapshot {
        return copy(
            entryVisible = true,
            progressPercent = progressPercent,
            parsingStage = CalveViaParsingStage.Uploading,
            plansLoading = true
        )
    }

    /**
     * Also clears the error, so starting an enable removes an earlier failure from the panel.
     */
    private fun CalveViaSnapshot.enablingSnapshotWithProgress(progressPercent: Int): CalveViaSnapshot {
        return copy(
            entryVisible = true,
            sourceStatus = MultiRoleParseStatus.NOT_ENABLED,
            progressPercent = progressPercent,
            parsingStage = CalveViaParsingStage.Enabling,
            plansLoading = true,
            errorType = null,
            lastFailure = null
        )
    }

    /**
     * Progress goes back to null, so the next updateProgressTarget counts from 0.
     */
    private fun CalveViaSnapshot.notEnabledSnapshot(): CalveViaSnapshot {
        return copy(
            entryVisible = true,
            sourceStatus = MultiRoleParseStatus.NOT_ENABLED,
            progressPercent = null,
            parsingStage = null,
            plansLoading = false,
            errorType = null,
            lastFailure = null
        )
    }

    /**
     * Leaves status and plans unchanged; only the loading view and the error are reset.
     */
    private fun CalveViaSnapshot.refreshingPlansSnapshot(): CalveViaSnapshot {
        return copy(
            progressPercent = REFRESH_PLANS_PROGRESS,
            parsingStage = CalveViaParsingStage.RefreshingPlans,
            plansLoading = true,
            errorType = null,
            lastFailure = null
        )
    }

    /**
     * Unlike applyStatusAndPlans, which keeps Enabling only if it was already set, this maps
     * NOT_ENABLED to Enabling unconditionally.
     */
    private fun stageForStatus(status: MultiRoleParseStatus): CalveViaParsingStage? {
        return when (status) {
            MultiRoleParseStatus.QUEUED,
            MultiRoleParseStatus.PROCESSING -> CalveViaParsingStage.PollingStatus
            MultiRoleParseStatus.PARTIAL_SUCCESS,
            MultiRoleParseStatus.PARTIAL_RETRY_REQUIRED,
            MultiRoleParseStatus.SUCCESS -> if (plansRefreshPending) CalveViaParsingStage.RefreshingPlans else null
            MultiRoleParseStatus.NOT_ENABLED -> CalveViaParsingStage.Enabling
            MultiRoleParseStatus.FAILED -> null
        }
    }

    // endregion

    /** [MultiRoleVoicePanelUseCase.enable] 的第一个入参 —— 启用请求参数。 */
    data class EnableParams(val bookId: String, val language: String, val position: String, val bookFilePath: String?)

    /** [MultiRoleVoicePanelUseCase.attachBook] 的第一个入参 —— 打开 Panel 的书籍参数。 */
    data class OpenPanelParams(val bookId: String, val language: String?)
}
