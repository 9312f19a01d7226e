/*
 * Runs a page where each role of a book's multi-role dialogue gets a voice, and the result is
 * saved as a new or updated custom plan. startConfigPage resets the page state and reads the
 * book's parse status; queued or processing books are polled until parsing succeeds, and then the
 * plan detail is loaded (a one-shot request when creating, or a cached flow plus a network refresh
 * when editing). An applied detail fills roleVoices and a baseline copy in appliedRoleVoices;
 * selectVoice edits roleVoices, and refreshConfigPageItems rebuilds the section list from
 * roleGroups. Voice lookups draw on StateFlows of remote voices loaded from preferences and clone
 * voices from the service, narrowed by the selected locale and filter. Most coroutines compare
 * currentConfigArgs after suspending, so results for a replaced request are dropped.
 */
package com.solviria.app.reader.page.multirole

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.solviria.app.core.base.viewmodel.BaseViewModel
import com.solviria.app.core.model.Result
import com.solviria.app.core.uicommon.dialog.vipdialog.DialogAction
import com.solviria.app.reader.Reader
import com.solviria.app.reader.data.model.network.response.RemoteVoice
import com.solviria.app.reader.data.model.network.response.VoiceTagsDTO
import com.solviria.app.reader.data.model.ui.VoiceItem
import com.solviria.app.reader.data.multirole.model.MultiRoleBinding
import com.solviria.app.reader.data.multirole.model.MultiRoleGender
import com.solviria.app.reader.data.multirole.model.MultiRoleGroupType
import com.solviria.app.reader.data.multirole.model.MultiRoleParseStatus
import com.solviria.app.reader.data.multirole.model.MultiRolePlanType
import com.solviria.app.reader.data.multirole.model.MultiRoleRoleGroup
import com.solviria.app.reader.data.multirole.model.MultiRoleRoleItem
import com.solviria.app.reader.data.multirole.model.MultiRoleRoleItemType
import com.solviria.app.reader.data.multirole.model.MultiRoleVoicePlanDetail
import com.solviria.app.reader.data.multirole.model.MultiRoleVoiceType
import com.solviria.app.reader.data.multirole.repository.MultiRoleRepository
import com.solviria.app.reader.page.ReaderRepository
import com.solviria.app.reader.preference.ReaderPreference
import com.solviria.app.reader.tts.multirole.CalveViaEvent
import com.solviria.app.reader.utils.LocaleMatcher
import com.solviria.app.resource.R
import java.util.Locale
import kotlin.math.roundToInt
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import com.solviria.feature.valnetro.api.model.CloneVoice
import com.solviria.feature.valnetro.api.model.VoiceState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import app.livedata.Event
import app.service.locator.ServiceLocator
import app.log.ReaderLogger
import app.valnetro.myvoice.ValneTroService
import app.tts.filter.VoiceFilterSelection
import app.tts.filter.aggregateVoiceTags

/**
 * appContext is used only to resolve strings. Coroutines here run in viewModelScope on the main
 * dispatcher, which is why they can set LiveData values and mutate the maps directly.
 */
class MultiRoleDialogueConfigViewModel(
    private val appContext: Context,
) : BaseViewModel() {
    /**
     * The first getRepository call builds the repository from Reader.multiRoleRepositoryProvider.
     * That first result, null included, is kept for the view model's lifetime, and every caller
     * handles null.
     */
    private val repositoryLazy = lazy {
        createRepository()
    }
    /**
     * This must be declared above cloneVoices, because that initializer calls
     * getValneTroRepository while the object is being constructed.
     */
    private val valneTroRepositoryLazy = lazy {
        createValneTroApi()
    }
    /**
     * Holds the page phase: IdleState, Parsing, RetryRequired, LoadingDetail, Editable or Error.
     * retry() branches on the current value.
     */
    private val _uiState = MutableLiveData<CalveViaState>()
    val uiState: LiveData<CalveViaState> = _uiState
    /**
     * The rendered list is the plan name row, followed by at most a main-roles group and an
     * other-roles group.
     */
    private val _sections = MutableLiveData<List<MultiRoleConfigItem>>()
    internal val sections: LiveData<List<MultiRoleConfigItem>> = _sections
    /**
     * This value is set only when a save succeeds, and it carries the plan id from the response.
     */
    private val _saveEvent = MutableLiveData<Event<SavePlanResult>>()
    val saveEvent: LiveData<Event<SavePlanResult>> = _saveEvent
    /**
     * Filled by updateRemoteVoices from preferences. It feeds publicVoices, recentVoices,
     * favoriteVoices, the tag aggregation, the filter counts and every voice lookup.
     */
    private val remoteVoicesFlow = MutableStateFlow<List<VoiceItem.RemoteVoiceItem>>(emptyList())
    /**
     * Holds one language-only Locale for each distinct language among the remote voices, in order
     * of first appearance.
     */
    private val localesFlow = MutableStateFlow<List<Locale>>(emptyList())
    /**
     * Starts at the system locale. A null value means no locale constraint, because
     * filterRemoteVoices treats null as matching every voice.
     */
    private val selectedLocaleFlow = MutableStateFlow<Locale?>(Locale.getDefault())
    /**
     * Holds the gender, texture and scene filter. Changing it recomputes publicVoices but leaves
     * getVoiceTags unchanged.
     */
    private val filterSelectionFlow = MutableStateFlow(VoiceFilterSelection())

    /**
     * Identifies the active page request. Coroutines compare it with the args they captured and
     * drop results once it has changed.
     */
    private var currentConfigArgs: MultiRoleDialogueConfigArgs? = null
    /**
     * The polling loop started by startStatusPolling. handleLoadFailed, showConfigError,
     * retry-required and success routing all cancel it.
     */
    private var statusPollingJob: Job? = null
    /**
     * Collects the cached plan detail in edit mode. It is replaced on each
     * observeExistingPlanDetail call and cancelled on restart, reload and clear.
     */
    private var detailObserveJob: Job? = null
    /**
     * Role groups from the last applied detail. Until a detail applies, the list is empty, and
     * refreshConfigPageItems then leaves the sections untouched.
     */
    private var roleGroups: List<MultiRoleRoleGroup> = emptyList()
    /**
     * Becomes true at the end of applyPlanDetailState. While it is true, a failed network refresh
     * of an edited plan is ignored, and a non-finishing load failure goes through showConfigError.
     */
    internal var hasAppliedPlanDetail = false
    /**
     * A one-time guard for ensureVoiceSelectorDataReady. startConfigPage does not reset it, so the
     * observers and the preference load start once per view model.
     */
    private var voiceSelectorPrepared = false
    /**
     * Starts with suffix 1. preloadDefaultPlanName may later replace it with a suffix based on the
     * plan count.
     */
    private var defaultPlanName: String = buildDefaultPlanName(0)
    /**
     * The name the user is editing. It is trimmed and checked for blank only at save time.
     */
    private var planName: String = defaultPlanName
    private var saving = false
    /**
     * The last name the page accepted as a baseline. preloadDefaultPlanName compares planName with
     * it to tell whether the user has typed over the default.
     */
    private var savedPlanName: String = defaultPlanName

    private val selectedLocale: StateFlow<Locale?> = selectedLocaleFlow.asStateFlow()
    val localeOptions: StateFlow<List<Locale>> = localesFlow.asStateFlow()
    val filterSelection: StateFlow<VoiceFilterSelection> = filterSelectionFlow.asStateFlow()

    /**
     * Starts eagerly in viewModelScope during construction, so the service's clone list is
     * collected for as long as the view model lives. The list holds only voices with NORMAL
     * status.
     */
    val cloneVoices: StateFlow<List<VoiceItem.BaseVoiceItem>> = getValneTroRepository().cloneVoices
        .toNormalVoiceItems()
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * Recomputed whenever the remote list, the locale or the filter changes. The result is the
     * remote voices that pass filterRemoteVoices.
     */
    val publicVoices: StateFlow<List<VoiceItem.BaseVoiceItem>> = combine(
        remoteVoicesFlow,
        selectedLocaleFlow,
        filterSelectionFlow
    ) { remoteVoices, locale, filter ->
        filterRemoteVoices(remoteVoices, locale, filter)
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * Combines the recent id list from preferences with remote and clone voices. The order follows
     * the stored ids.
     */
    val recentVoices: StateFlow<List<VoiceItem.BaseVoiceItem>> = combine(
        ReaderPreference.getVoiceIdList(),
        remoteVoicesFlow,
        cloneVoices
    ) { recentIds, remoteVoices, clones ->
        val allVoices = remoteVoices + clones
        // Ids with no loaded voice are dropped. For example, ids [b, x] with only voice b loaded
        // give [b].
        sortVoicesByIds(recentIds, allVoices)
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * Favorite ids as a set, for membership checks such as marking items in a list.
     */
    val favoriteVoiceIds: StateFlow<Set<String>> = ReaderPreference.getFavoriteVoiceIdList()
        .toVoiceItemSet()
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptySet())

    /**
     * Favorite voices in stored id order, drawn from both remote and clone voices.
     */
    val favoriteVoices: StateFlow<List<VoiceItem.BaseVoiceItem>> = combine(
        ReaderPreference.getFavoriteVoiceIdList(),
        remoteVoicesFlow,
        cloneVoices
    ) { favoriteIds, remoteVoices, clones ->
        val allVoices = remoteVoices + clones
        // Clone voices come after remote voices in allVoices. If both share a voiceId, the clone
        // wins, because associateBy keeps the last entry.
        sortVoicesByIds(favoriteIds, allVoices)
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * The current selection per characterId, including picks not yet saved. Bindings, change
     * detection and each role row read it.
     */
    private val roleVoices = linkedMapOf<String, MultiRoleDialogueConfigSelectedVoiceState>()
    /**
     * The baseline taken from the last applied detail. onSaveClick uses it to tell whether
     * anything changed.
     */
    private val appliedRoleVoices = linkedMapOf<String, MultiRoleDialogueConfigSelectedVoiceState>()
    /**
     * Decides whether roles from MORE groups are appended to the main-roles group. toggleRoleGroup
     * flips it, and startConfigPage resets it to collapsed.
     */
    private var mainRolesExpanded = false

    private fun getRepository(): MultiRoleRepository? = repositoryLazy.value

    private fun getValneTroRepository(): ValneTroService = valneTroRepositoryLazy.value

    /**
     * Returns null when no provider is installed on Reader. Callers then show a failure instead of
     * loading.
     */
    private fun createRepository(): MultiRoleRepository? {
        return Reader.multiRoleRepositoryProvider?.invoke()
    }

    private fun createValneTroApi(): ValneTroService {
        return ServiceLocator.getService(ValneTroService::class.java)
    }

    /**
     * Sets up the page for one request. It prepares voice data once, skips repeat calls whose args
     * equal the current ones by ==, resets all per-page state, preloads a numbered default name
     * when creating, and starts routing from the cached parse status.
     */
    fun startConfigPage(args: MultiRoleDialogueConfigArgs) {
        ensureVoiceSelectorDataReady()
        // Voice data is prepared before this check, so a skipped repeat call still has its
        // selector data ready.
        if (currentConfigArgs == args) {
            ReaderLogger.debug(logTag, "start skipped: same args, bookId=${args.bookId}, mode=${args.mode}")
            return
        }
        ReaderLogger.debug(
            logTag,
            "start config page: bookId=${args.bookId}, mode=${args.mode}, planType=${args.planType}, planId=${args.planId}"
        )
        currentConfigArgs = args
        // The old jobs are cancelled before state is reset, so a polling loop or cached-detail
        // collector for the previous args cannot overwrite the fresh state.
        statusPollingJob?.cancel()
        detailObserveJob?.cancel()
        roleGroups = emptyList()
        hasAppliedPlanDetail = false
        saving = false
        roleVoices.clear()
        appliedRoleVoices.clear()
        mainRolesExpanded = false
        // The name returns to suffix 1 here. In create mode the preload may raise it after
        // counting the book's custom plans.
        defaultPlanName = buildDefaultPlanName(0)
        planName = getDefaultPlanName()
        // Setting the baseline equal to the name marks it as not user-edited, which lets the
        // preload replace it.
        savedPlanName = planName
        _uiState.value = CalveViaState.IdleState

        // Only create mode needs a count-based default. Edit mode takes the plan's own name in
        // loadPlanDetail.
        if (args.mode == CalveViaEvent.ConfigMode.CREATE) {
            preloadDefaultPlanName(args.bookId)
        }

        routeFromCachedStatus(args)
    }

    /**
     * In RetryRequired state, the server is asked to resume parsing at the stored position. In
     * Error state, the page reloads from the cached status. Any other state ignores the call.
     */
    fun retry() {
        when (_uiState.value) {
            is CalveViaState.RetryRequired -> onRetryClick()
            is CalveViaState.Error -> reloadConfigPage()
            else -> ReaderLogger.debug(logTag, "page retry ignored: state=${_uiState.value}")
        }
    }

    /**
     * Unlike startConfigPage, this keeps the selections, the plan name and roleGroups, and only
     * restarts status routing. A later detail application can therefore carry the user's unsaved
     * picks forward.
     */
    private fun reloadConfigPage() {
        val args = currentConfigArgs
        if (args == null) {
            ReaderLogger.warn(logTag, "reload ignored: currentConfigArgs is null")
            return
        }
        ReaderLogger.debug(logTag, "reload config page: bookId=${args.bookId}, mode=${args.mode}")
        statusPollingJob?.cancel()
        detailObserveJob?.cancel()
        routeFromCachedStatus(args)
    }

    /**
     * Validates in order (args present, non-blank name, a changed selection in create mode, a plan
     * id in edit mode, non-empty bindings, a repository), then creates or updates the plan. Every
     * failed check after the first shows a toast and sends no request.
     */
    fun onSaveClick() {
        val args = currentConfigArgs
        if (args == null) {
            ReaderLogger.warn(logTag, "save ignored: currentConfigArgs is null")
            return
        }
        // The trimmed name is what gets sent. For example, "  Hero " is saved as "Hero", while "
        // " is rejected.
        val resolvedName = planName.trim()
        if (resolvedName.isBlank()) {
            showToast(loadString(R.string.str_multi_role_name_hint_distinguish))
            return
        }
        val changed = isVoiceSelectionChanged()
        // A new plan must differ from the baseline in at least one role. An edit may be saved with
        // only a new name.
        if (args.mode == CalveViaEvent.ConfigMode.CREATE && !changed) {
            showToast(loadString(R.string.str_multi_role_adjust_at_least_one_voice))
            return
        }
        // Edit mode needs a plan id, because updatePlan targets it. An empty id stops the save
        // here rather than being sent as "".
        if (args.mode == CalveViaEvent.ConfigMode.EDIT && args.planId.isNullOrBlank()) {
            ReaderLogger.warn(logTag, "save ignored: empty planId in edit mode")
            showToast(loadString(R.string.str_save_failed_please_try_again))
            return
        }
        // Only roles from roleGroups that have a selection with a non-blank business voice id
        // produce bindings, so an empty list means nothing could be sent.
        val voiceBindings = buildRoleBindings()
        if (voiceBindings.isEmpty()) {
            ReaderLogger.warn(logTag, "save ignored: no bindings available, bookId=${args.bookId}")
            showToast(loadString(R.string.str_save_failed_please_try_again))
            return
        }
        val repository = getRepository()
        if (repository == null) {
            showToast(loadString(R.string.str_save_failed_please_try_again))
            return
        }
        saving = true
        showLoading(DialogAction.ShowLoadingAction(false))
        viewModelScope.launch {
            val result = when (args.mode) {
                CalveViaEvent.ConfigMode.CREATE -> repository.createPlan(
                    bookId = args.bookId,
                    planName = resolvedName,
                    bindings = voiceBindings
                )

                CalveViaEvent.ConfigMode.EDIT -> repository.updatePlan(
                    bookId = args.bookId,
                    planId = args.planId.orEmpty(),
                    planName = resolvedName,
                    bindings = voiceBindings
                )
            }

            // Loading and the saving flag are cleared before branching, so every result kind
            // releases the overlay.
            hideLoading()
            saving = false
            when (result) {
                is Result.Success -> {
                    // The event always reports a CUSTOM plan, in create and edit mode alike, with
                    // the plan id returned by the repository.
                    _saveEvent.value = Event(
                        SavePlanResult(
                            planType = MultiRolePlanType.CUSTOM,
                            planId = result.data.planId
                        )
                    )
                }

                is Result.Failed -> {
                    // The server's message is shown when it is non-blank. A null or blank message
                    // falls back to the generic save-failed text.
                    showToast(result.errorMsg.orEmpty().ifBlank { loadString(R.string.str_save_failed_please_try_again) })
                }

                is Result.Error -> {
                    showToast(loadString(R.string.str_save_failed_please_try_again))
                }

                is Result.EmptyData -> {
                    showToast(loadString(R.string.str_save_failed_please_try_again))
                }

                Result.Idle -> {
                    showToast(loadString(R.string.str_save_failed_please_try_again))
                }
            }
        }
    }

    /**
     * Only "main_roles" can expand, matching the id given to the main VoiceGroup in
     * refreshConfigPageItems. "other_roles" is logged as unsupported.
     */
    fun toggleRoleGroup(groupId: String) {
        if (groupId != "main_roles") {
            ReaderLogger.error(logTag, "toggle role group failed: unsupported groupId=$groupId")
            return
        }
        mainRolesExpanded = !mainRolesExpanded
        ReaderLogger.debug(logTag, "toggle role group: groupId=$groupId, expanded=$mainRolesExpanded")
        refreshConfigPageItems(roleGroups)
    }

    /**
     * Replaces the role's selection with the picked item and rebuilds the rows. If the item has no
     * business id, the stored id is "", so the role gets no binding and its row shows as
     * unassigned.
     */
    fun selectVoice(roleId: String, voiceItem: VoiceItem.BaseVoiceItem) {
        ReaderLogger.debug(
            logTag,
            "voice selected: roleId=$roleId, businessVoiceId=${voiceItem.businessVoiceId}, playbackVoiceId=${voiceItem.playbackVoiceId}"
        )
        // A blank playback id is stored as null, which lets later metadata resolution fill it in
        // from a matched voice item.
        roleVoices[roleId] = MultiRoleDialogueConfigSelectedVoiceState(
            voiceType = voiceItem.toVoiceType(),
            businessVoiceId = voiceItem.businessVoiceId.orEmpty(),
            playbackVoiceId = voiceItem.playbackVoiceId.takeIf { it.isNotBlank() },
            voiceName = voiceItem.voiceName,
            voiceAvatarUrl = voiceItem.remoteAvatarUrl,
            selectedVoiceItem = voiceItem
        )
        refreshConfigPageItems(roleGroups)
    }

    fun setVoiceFilterSelection(selection: VoiceFilterSelection) {
        filterSelectionFlow.value = selection
    }

    /**
     * Tags come from every remote voice under the selected locale. The current filter selection
     * does not narrow them.
     */
    fun getVoiceTags(): VoiceTagsDTO {
        val remoteVoices = remoteVoicesFlow.value
        val locale = selectedLocaleFlow.value
        return aggregateVoiceTags(remoteVoices, locale)
    }

    /**
     * This is idempotent. The first call starts the metadata observer and loads remote voices from
     * preferences, and later calls only log.
     */
    fun ensureVoiceSelectorDataReady() {
        if (voiceSelectorPrepared) {
            ReaderLogger.debug(logTag, "voice selector data already prepared")
            return
        }
        voiceSelectorPrepared = true
        ReaderLogger.debug(logTag, "prepare voice selector data")
        observeVoiceMetadataChanges()
        viewModelScope.launch {
            loadRemoteVoicesFromPreference()
        }
    }

    /**
     * Setting null removes the locale constraint from publicVoices and countFilteredVoices.
     */
    fun selectLocale(locale: Locale?) {
        selectedLocaleFlow.value = locale
        ReaderLogger.debug(logTag, "selected locale changed: locale=${locale?.language}")
    }

    suspend fun updateVoiceFavorite(voiceItem: VoiceItem.BaseVoiceItem, isFavorite: Boolean): Result<Any> {
        return ReaderRepository.updateVoiceFavorite(voiceItem, isFavorite)
    }

    /**
     * Turns the book language into a Locale, then picks one of the available locales. If no voices
     * are loaded yet, localesFlow is empty, and the result is the parsed book locale or the system
     * default.
     */
    fun resolveInitialLocale(): Locale {
        // An underscore form is converted into a language tag, so "pt_BR" becomes "pt-BR" and
        // parses to Portuguese (Brazil). A tag that parses to an empty language is dropped.
        val preferredLocale = currentConfigArgs?.language
            ?.takeIf { it.isNotBlank() }
            ?.replace('_', '-')
            ?.let { Locale.forLanguageTag(it) }
            ?.takeIf { it.language.isNotBlank() }
        val defaultLocale = Locale.getDefault()
        val locales = localesFlow.value
        // Prefer the book language, then the system language, then English
        return locales.firstOrNull { preferredLocale != null && LocaleMatcher.matchesLocale(preferredLocale, it) }
            ?: locales.firstOrNull { LocaleMatcher.matchesLocale(defaultLocale, it) }
            ?: locales.firstOrNull { it.language.equals(Locale.ENGLISH.language, ignoreCase = true) }
            ?: preferredLocale
            ?: defaultLocale
    }

    /**
     * Counts the book's custom plans and makes the default name one higher. Any non-success result
     * counts as 0, which gives suffix 1.
     */
    private fun preloadDefaultPlanName(bookId: String) {
        val repository = getRepository() ?: return
        viewModelScope.launch {
            val customPlanCount = (repository.fetchVoicePlans(bookId) as? Result.Success)?.data?.customPlans?.size ?: 0
            // Only the book id is compared, so a newer request for the same book still receives
            // this name.
            if (currentConfigArgs?.bookId != bookId) {
                return@launch
            }
            defaultPlanName = buildDefaultPlanName(customPlanCount)
            // The default replaces the name only if the user has not typed since the baseline was
            // set. For example, after typing "Hero", planName differs from savedPlanName and is
            // kept.
            if (planName == savedPlanName) {
                planName = defaultPlanName
                refreshConfigPageItems(roleGroups)
            }
            // The baseline follows whatever name is now in place, whether that is the new default
            // or the user's own text.
            savedPlanName = planName
        }
    }

    /**
     * Reads the book's cached parse status and routes the page from it. A missing repository or
     * any non-success result shows a toast and ends with postRecreateActivity.
     */
    private fun routeFromCachedStatus(args: MultiRoleDialogueConfigArgs) {
        val repository = getRepository()
        if (repository == null) {
            handleLoadFailed(true, true)
            return
        }
        viewModelScope.launch {
            val statusInfo = repository.getBookState(args.bookId)
            // The status arrives after a suspension, so a request that was replaced meanwhile is
            // dropped here.
            if (currentConfigArgs != args) {
                return@launch
            }
            when (statusInfo) {
                is Result.Success -> {
                    applyParseStatus(
                        args = args,
                        status = statusInfo.data.sharedParseStatus,
                        progressPercent = statusInfo.data.progressPercent,
                        estimatedRemainingSeconds = statusInfo.data.estimatedRemainingSeconds
                    )
                }

                is Result.Failed -> {
                    handleLoadFailed(showToast = true, finishPage = true)
                }

                is Result.Error -> {
                    handleLoadFailed(showToast = true, finishPage = true)
                }

                is Result.EmptyData -> {
                    handleLoadFailed(showToast = true, finishPage = true)
                }

                Result.Idle -> {
                    handleLoadFailed(showToast = true, finishPage = true)
                }
            }
        }
    }

    /**
     * Maps a parse status to a page state. In-progress states show Parsing and ensure polling,
     * retry-required and success stop polling, and NOT_ENABLED or FAILED end the page.
     */
    private fun applyParseStatus(
        args: MultiRoleDialogueConfigArgs,
        status: MultiRoleParseStatus,
        progressPercent: Int?,
        estimatedRemainingSeconds: Int?
    ) {
        ReaderLogger.debug(
            logTag,
            "route by status: bookId=${args.bookId}, status=$status, progress=$progressPercent, remain=$estimatedRemainingSeconds"
        )
        when (status) {
            MultiRoleParseStatus.QUEUED,
            MultiRoleParseStatus.PROCESSING,
            MultiRoleParseStatus.PARTIAL_SUCCESS -> {
                // When the server omits progress or remaining time, the values shown so far are
                // kept. For example, a null progress after 40 stays at 40, and a progress of 130
                // is clamped to 100.
                val currentState = _uiState.value as? CalveViaState.Parsing
                _uiState.value = CalveViaState.Parsing(
                    progressPercent = progressPercent?.coerceIn(0, 100) ?: currentState?.progressPercent ?: 0,
                    remainingTimeText = estimatedRemainingSeconds?.let { formatRemainingTime(it) }
                        ?: currentState?.remainingTimeText
                        ?: formatRemainingTime(null)
                )
                // If a polling loop is already active, this call returns without starting a second
                // loop.
                startStatusPolling(args)
            }

            MultiRoleParseStatus.PARTIAL_RETRY_REQUIRED -> {
                statusPollingJob?.cancel()
                _uiState.value = CalveViaState.RetryRequired
            }

            // Polling is stopped before the detail loads, so the loop cannot race the detail into
            // a different state.
            MultiRoleParseStatus.SUCCESS -> {
                statusPollingJob?.cancel()
                loadPlanDetail(args)
            }

            MultiRoleParseStatus.NOT_ENABLED,
            MultiRoleParseStatus.FAILED -> {
                handleLoadFailed(showToast = true, finishPage = true)
            }
        }
    }

    /**
     * Polls the book status every MULTI_ROLE_STATUS_POLL_INTERVAL_MS until parsing reaches a final
     * state, the args change or the job is cancelled. The first request is sent only after one
     * delay.
     */
    private fun startStatusPolling(args: MultiRoleDialogueConfigArgs) {
        if (statusPollingJob?.isActive == true) {
            ReaderLogger.debug(logTag, "status polling already running: bookId=${args.bookId}")
            return
        }
        val repository = getRepository() ?: return
        ReaderLogger.debug(logTag, "start status polling: bookId=${args.bookId}")
        statusPollingJob = viewModelScope.launch {
            // The condition is checked before each wait, and isActive makes the loop end promptly
            // once the job is cancelled.
            while (currentConfigArgs == args && isActive) {
                delay(MULTI_ROLE_STATUS_POLL_INTERVAL_MS)
                // A new request may start during the wait, so the args are checked again before
                // the repository is called.
                if (currentConfigArgs != args || !isActive) {
                    return@launch
                }
                when (val statusInfo = repository.getBookState(args.bookId)) {
                    is Result.Success -> {
                        when (statusInfo.data.sharedParseStatus) {
                            MultiRoleParseStatus.SUCCESS -> {
                                loadPlanDetail(args)
                                return@launch
                            }

                            MultiRoleParseStatus.PARTIAL_RETRY_REQUIRED -> {
                                _uiState.value = CalveViaState.RetryRequired
                                return@launch
                            }

                            MultiRoleParseStatus.NOT_ENABLED,
                            MultiRoleParseStatus.FAILED -> {
                                handleLoadFailed(showToast = true, finishPage = true)
                                return@launch
                            }

                            MultiRoleParseStatus.QUEUED,
                            MultiRoleParseStatus.PROCESSING,
                            MultiRoleParseStatus.PARTIAL_SUCCESS -> {
                                // Unlike applyParseStatus, a missing progress here falls back to 0
                                // rather than to the last shown value, and a missing time falls
                                // back to the default duration text.
                                _uiState.value = CalveViaState.Parsing(
                                    progressPercent = statusInfo.data.progressPercent?.coerceIn(0, 100) ?: 0,
                                    remainingTimeText = formatRemainingTime(statusInfo.data.estimatedRemainingSeconds)
                                )
                            }
                        }
                    }

                    is Result.Failed -> {
                        // A failed poll shows no toast and keeps the page open. It ends in an
                        // Error state, and retry() then reloads from the cached status.
                        handleLoadFailed(showToast = false, finishPage = false)
                        return@launch
                    }

                    is Result.Error -> {
                        handleLoadFailed(showToast = false, finishPage = false)
                        return@launch
                    }

                    is Result.EmptyData -> {
                        handleLoadFailed(showToast = false, finishPage = false)
                        return@launch
                    }

                    Result.Idle -> {
                        handleLoadFailed(showToast = false, finishPage = false)
                        return@launch
                    }
                }
            }
        }
    }

    /**
     * Resolves which plan to load, sets the starting plan name, and hands off to cached or
     * one-shot loading. When the args are insufficient, the page ends with a toast.
     */
    private fun loadPlanDetail(args: MultiRoleDialogueConfigArgs) {
        val repository = getRepository()
        if (repository == null) {
            handleLoadFailed(showToast = true, finishPage = true)
            return
        }
        viewModelScope.launch {
            val resolvedPlanSource = buildPlanSource(args)
            if (resolvedPlanSource == null) {
                ReaderLogger.error(
                    logTag,
                    "resolve plan source failed: insufficient args for bookId=${args.bookId}, mode=${args.mode}"
                )
                handleLoadFailed(showToast = true, finishPage = true)
                return@launch
            }

            ReaderLogger.debug(
                logTag,
                "resolved plan source: bookId=${args.bookId}, planType=${resolvedPlanSource.planType}, planId=${resolvedPlanSource.planId}, mode=${args.mode}"
            )

            // In edit mode the plan's own non-blank name is used, and the default is the fallback.
            // Create mode always starts from the default.
            val targetName = if (args.mode == CalveViaEvent.ConfigMode.EDIT) {
                resolvedPlanSource.planName?.takeIf { it.isNotBlank() } ?: getDefaultPlanName()
            } else {
                getDefaultPlanName()
            }
            // The name is replaced only if it is blank or still the default. A name the user typed
            // before the detail arrived is kept.
            if (planName.isBlank() || planName == getDefaultPlanName()) {
                planName = targetName
            }

            applyPlanSource(args, resolvedPlanSource, repository)
        }
    }

    /**
     * A plan with a non-blank id is observed through the repository's cache and refreshed. Create
     * mode's empty id goes to a single request instead. hasAppliedPlanDetail is cleared so
     * failures are treated as first-load failures until a detail applies.
     */
    private fun applyPlanSource(
        args: MultiRoleDialogueConfigArgs,
        source: MultiRoleDialogueConfigResolvedPlanSource,
        repository: MultiRoleRepository
    ) {
        hasAppliedPlanDetail = false
        if (!source.planId.isNullOrBlank()) {
            observeExistingPlanDetail(args, source, repository)
            return
        }
        loadInitialPlanDetail(args, source, repository)
    }

    /**
     * Requests the detail once and shows LoadingDetail meanwhile. In create mode this asks for the
     * ROLES plan with an empty plan id.
     */
    private fun loadInitialPlanDetail(
        args: MultiRoleDialogueConfigArgs,
        source: MultiRoleDialogueConfigResolvedPlanSource,
        repository: MultiRoleRepository
    ) {
        ReaderLogger.debug(logTag, "load initial plan detail: bookId=${args.bookId}, planType=${source.planType}")
        _uiState.value = CalveViaState.LoadingDetail
        viewModelScope.launch {
            when (val result = repository.getVoicePlanDetail(args.bookId, source.planType, source.planId.orEmpty())) {
                is Result.Success -> {
                    // The args are checked only before applying a success. Failure results are
                    // handled even if the request has since changed.
                    if (currentConfigArgs != args) {
                        return@launch
                    }
                    applyPlanDetailState(result.data, source, args.mode)
                }

                is Result.Failed -> {
                    handleLoadFailed(showToast = true, finishPage = true)
                }

                is Result.Error -> {
                    handleLoadFailed(showToast = true, finishPage = true)
                }

                is Result.EmptyData -> {
                    handleLoadFailed(showToast = true, finishPage = true)
                }

                Result.Idle -> {
                    handleLoadFailed(showToast = true, finishPage = true)
                }
            }
        }
    }

    /**
     * Collects the repository's cached detail for the plan and applies each successful emission. A
     * network refresh is started right after the collector is launched. Emissions that are not
     * Success are skipped, so the page stays in LoadingDetail until a Success arrives or the
     * refresh fails.
     */
    private fun observeExistingPlanDetail(
        args: MultiRoleDialogueConfigArgs,
        source: MultiRoleDialogueConfigResolvedPlanSource,
        repository: MultiRoleRepository
    ) {
        detailObserveJob?.cancel()
        _uiState.value = CalveViaState.LoadingDetail
        ReaderLogger.debug(logTag, "observe existing plan detail: bookId=${args.bookId}, planId=${source.planId}")

        detailObserveJob = viewModelScope.launch {
            repository.observeVoicePlanDetail(args.bookId, source.planId.orEmpty())
                .collect { cachedDetail ->
                    if (currentConfigArgs != args) {
                        // This return skips only the current emission. Collection continues until
                        // detailObserveJob is cancelled.
                        return@collect
                    }
                    if (cachedDetail is Result.Success) {
                        applyPlanDetailState(cachedDetail.data, source, args.mode)
                    }
                }
        }
        refreshExistingPlanDetail(args, source, repository)
    }

    /**
     * Requests a fresh detail from the network. A successful result is only logged here, so the
     * page state changes only through emissions of the observed flow.
     */
    private fun refreshExistingPlanDetail(
        args: MultiRoleDialogueConfigArgs,
        source: MultiRoleDialogueConfigResolvedPlanSource,
        repository: MultiRoleRepository
    ) {
        viewModelScope.launch {
            ReaderLogger.debug(
                logTag,
                "refresh existing plan detail: bookId=${args.bookId}, planType=${source.planType}, planId=${source.planId}"
            )
            when (repository.getVoicePlanDetail(args.bookId, source.planType, source.planId.orEmpty())) {
                is Result.Success -> {
                    ReaderLogger.debug(
                        logTag,
                        "refresh existing plan detail success: planId=${source.planId}"
                    )
                }

                is Result.Failed -> {
                    // Each failure kind is routed to the same handler, which ignores it once a
                    // detail has been applied.
                    notifyPlanDetailRefreshFailed()
                }

                is Result.Error -> {
                    notifyPlanDetailRefreshFailed()
                }

                is Result.EmptyData -> {
                    notifyPlanDetailRefreshFailed()
                }

                Result.Idle -> {
                    notifyPlanDetailRefreshFailed()
                }
            }
        }
    }

    /**
     * Re-resolves each selection's voice item and display metadata against the current voice
     * lists, then rebuilds the rows. A stored selectedVoiceItem is passed as the preferred item,
     * so an item already matched is kept and only blank fields are filled from it.
     */
    private fun refreshResolvedVoiceMetadata() {
        // replaceAll keeps the keys and their insertion order and swaps only the values.
        roleVoices.replaceAll { _, selectedVoice ->
            val resolvedVoiceMetadata = resolveVoiceMetadata(
                voiceType = selectedVoice.voiceType,
                businessVoiceId = selectedVoice.businessVoiceId,
                playbackVoiceId = selectedVoice.playbackVoiceId?.takeIf { it.isNotBlank() },
                voiceName = selectedVoice.voiceName,
                voiceAvatarUrl = selectedVoice.voiceAvatarUrl,
                preferredVoiceItem = selectedVoice.selectedVoiceItem
            )
            selectedVoice.copy(
                playbackVoiceId = resolvedVoiceMetadata.playbackVoiceId,
                voiceName = resolvedVoiceMetadata.voiceName,
                voiceAvatarUrl = resolvedVoiceMetadata.voiceAvatarUrl,
                selectedVoiceItem = resolvedVoiceMetadata.voiceItem
            )
        }
        refreshConfigPageItems(roleGroups)
    }

    /**
     * Rebuilds the selections from a plan detail, records them as the baseline, puts back picks
     * that differed from the previous baseline, then publishes the rows and the Editable state.
     */
    private fun applyPlanDetailState(
        detail: MultiRoleVoicePlanDetail,
        source: MultiRoleDialogueConfigResolvedPlanSource,
        mode: CalveViaEvent.ConfigMode
    ) {
        ReaderLogger.debug(
            logTag,
            "apply plan detail: planType=${source.planType}, planId=${source.planId}, groups=${detail.roleGroups.size}"
        )
        hideLoading()

        // Each detail emission rebuilds the selections from the plan's own voices. Unsaved picks
        // that differ from the previous baseline are kept when the cache re-emits.
        val unsavedPicks = roleVoices.filter { (roleId, selectedVoice) ->
            appliedRoleVoices[roleId]?.let { it.voiceType to it.businessVoiceId } !=
                (selectedVoice.voiceType to selectedVoice.businessVoiceId)
        }
        // For example, with a baseline of role A = (PUBLIC, "v1") and a user pick of (CLONE,
        // "c9"), a cache re-emission first resets A to v1, and the kept pick then restores c9. A
        // role that has no baseline entry always counts as an unsaved pick.
        roleVoices.clear()
        // roleGroups is replaced before the rows are built, so bindings and toggles use the new
        // groups from here on.
        roleGroups = detail.roleGroups
        detail.roleGroups
            .flatMap { group -> group.items }
            .forEach { item ->
                val resolvedVoiceMetadata = resolveVoiceMetadata(
                    voiceType = item.voiceType,
                    businessVoiceId = item.voiceId,
                    playbackVoiceId = item.voiceEngine?.takeIf { it.isNotBlank() },
                    voiceName = item.voiceName,
                    voiceAvatarUrl = item.voiceAvatar
                )
                // Entries are keyed by characterId. If the same character appears in several
                // groups, the later item's voice wins.
                roleVoices[item.characterId] = MultiRoleDialogueConfigSelectedVoiceState(
                    voiceType = item.voiceType,
                    businessVoiceId = item.voiceId,
                    playbackVoiceId = resolvedVoiceMetadata.playbackVoiceId,
                    voiceName = resolvedVoiceMetadata.voiceName,
                    voiceAvatarUrl = resolvedVoiceMetadata.voiceAvatarUrl,
                    selectedVoiceItem = resolvedVoiceMetadata.voiceItem
                )
            }

        // The baseline is copied before unsaved picks are merged back, so those picks still
        // register as changes at save time. copy() duplicates the state objects but shares the
        // voice items they reference.
        appliedRoleVoices.clear()
        appliedRoleVoices.putAll(roleVoices.mapValues { (_, selectedVoice) -> selectedVoice.copy() })
        roleVoices.putAll(unsavedPicks)
        // Once a detail is applied, the current name becomes the baseline, so a later preload
        // leaves it alone unless it is still unchanged.
        savedPlanName = planName

        hasAppliedPlanDetail = true
        refreshConfigPageItems(detail.roleGroups)
        // A missing source plan id is exposed as "", so the Editable state always carries a
        // non-null id.
        _uiState.value = CalveViaState.Editable(
            sourcePlanType = source.planType,
            sourcePlanId = source.planId ?: "",
            mode = mode
        )
    }

    /**
     * After a detail has been applied, a failed refresh is ignored and the cached data stays on
     * screen. Before that, the failure becomes an Error state without a toast.
     */
    private fun notifyPlanDetailRefreshFailed() {
        if (hasAppliedPlanDetail) {
            ReaderLogger.warn(
                logTag,
                "ignore plan detail refresh failure because detail already applied"
            )
            return
        }
        hideLoading()
        handleLoadFailed(showToast = false, finishPage = false)
    }

    /**
     * Shows the load-failed message when asked, then either hands off to postRecreateActivity or
     * leaves the page in an Error state. Finishing leaves uiState as it was.
     */
    private fun handleLoadFailed(
        showToast: Boolean,
        finishPage: Boolean
    ) {
        val message = loadString(R.string.str_multi_role_load_failed)
        hideLoading()
        statusPollingJob?.cancel()
        ReaderLogger.warn(
            logTag,
            "handleLoadFailed: message=$message, showToast=$showToast, finishPage=$finishPage, hasAppliedPlanDetail=$hasAppliedPlanDetail"
        )
        if (showToast) {
            showToast(message)
        }
        if (finishPage) {
            postRecreateActivity()
            return
        }
        // If a detail was already applied, the error goes through showConfigError, which also
        // stops polling. Both paths end in the same Error state.
        if (hasAppliedPlanDetail) {
            showConfigError(message)
            return
        }
        _uiState.value = CalveViaState.Error(message)
    }

    private fun showConfigError(message: String) {
        hideLoading()
        statusPollingJob?.cancel()
        _uiState.value = CalveViaState.Error(message)
        ReaderLogger.warn(logTag, "config page error: $message")
    }

    /**
     * Builds one binding per role in roleGroups order, skipping roles without a selection or with
     * a blank business id. A selection with a null voice type takes the item's own type. For
     * example, roles [A, B] where only A has (CLONE, "c9") give a single binding for A.
     */
    private fun buildRoleBindings(): List<MultiRoleBinding> {
        return roleGroups.flatMap { group ->
            group.items.mapNotNull { item ->
                val selectedVoice = roleVoices[item.characterId] ?: return@mapNotNull null
                val businessVoiceId = selectedVoice.businessVoiceId.takeIf { it.isNotBlank() } ?: return@mapNotNull null
                MultiRoleBinding(
                    characterId = item.characterId,
                    voiceType = selectedVoice.voiceType ?: item.voiceType,
                    voiceId = businessVoiceId
                )
            }
        }
    }

    /**
     * Splits the groups by type into main, hidden (MORE) and other roles, then publishes the name
     * row and up to two voice groups. Hidden roles are appended under main roles only when
     * expanded.
     */
    private fun refreshConfigPageItems(roleGroups: List<MultiRoleRoleGroup>) {
        if (roleGroups.isEmpty()) {
            ReaderLogger.warn(logTag, "refreshConfigPageItems skipped: role groups empty")
            return
        }
        val mainRoleGroups = roleGroups.filter { it.groupType == MultiRoleGroupType.MAIN }
        val hiddenRoleGroups = roleGroups.filter { it.groupType == MultiRoleGroupType.MORE }
        val otherRoleGroups = roleGroups.filter { it.groupType == MultiRoleGroupType.OTHER }

        val mainRoles = mainRoleGroups.flatMap { group ->
            group.items.map(::buildRoleItem)
        }
        val hiddenRoles = hiddenRoleGroups.flatMap { group ->
            group.items.map(::buildRoleItem)
        }
        val visibleRoles = buildList {
            addAll(mainRoles)
            if (mainRolesExpanded) {
                addAll(hiddenRoles)
            }
        }
        val otherRoles = otherRoleGroups.flatMap { group ->
            group.items.map(::buildRoleItem)
        }

        _sections.value = buildList {
            add(MultiRoleConfigItem.VoiceName(planName))
            // If there are no main roles, the main group is left out entirely, even when hidden
            // roles exist, so its expand control is not shown either.
            if (visibleRoles.isNotEmpty()) {
                add(
                    MultiRoleConfigItem.VoiceGroup(
                        id = "main_roles",
                        titleRes = R.string.str_multi_role_config_main_roles,
                        descRes = null,
                        roles = visibleRoles,
                        showMoreRoles = hiddenRoles.isNotEmpty(),
                        moreRolesExpanded = mainRolesExpanded
                    )
                )
            }
            if (otherRoles.isNotEmpty()) {
                add(
                    MultiRoleConfigItem.VoiceGroup(
                        id = "other_roles",
                        titleRes = R.string.str_multi_role_config_other_roles,
                        descRes = R.string.str_multi_role_config_other_roles_desc,
                        roles = otherRoles,
                        showMoreRoles = false,
                        moreRolesExpanded = false
                    )
                )
            }
        }
    }

    /**
     * Only the field is updated. The sections are not rebuilt and the baseline does not move, so
     * the preload treats any edit as user-typed.
     */
    fun setPlanName(name: String) {
        planName = name
    }

    private fun getDefaultPlanName(): String {
        return defaultPlanName
    }

    /**
     * Shown whenever no usable remaining time is known. It passes 3 as the minutes argument of the
     * string.
     */
    private fun getDefaultDurationText(): String {
        return appContext.getString(R.string.str_multi_role_parse_duration_minutes, 3)
    }

    private fun loadString(resId: Int): String {
        return appContext.getString(resId)
    }

    /**
     * Times under a minute are rounded to tens of seconds and clamped to 10..50, and longer times
     * are rounded to whole minutes. For example, 7 s gives 10, 44 s gives 40, 58 s rounds to 60
     * and is clamped to 50, 90 s gives 2 minutes, and null or 0 gives the default text.
     */
    private fun formatRemainingTime(estimatedRemainingSeconds: Int?): String {
        val seconds = estimatedRemainingSeconds ?: return getDefaultDurationText()
        if (seconds <= 0) {
            return getDefaultDurationText()
        }
        return if (seconds < 60) {
            val secondsUnit = 10
            val displaySeconds = (((seconds / 10f).roundToInt()) * secondsUnit).coerceIn(10, 50)
            appContext.getString(R.string.str_multi_role_parse_duration_seconds, displaySeconds)
        } else {
            val minutes = (seconds / 60f).roundToInt().coerceAtLeast(1)
            appContext.getString(R.string.str_multi_role_parse_duration_minutes, minutes)
        }
    }

    /**
     * Asks the server for the book's state at the stored language and position, then routes the
     * result through applyParseStatus. Without both values, the request is not sent and a toast is
     * shown instead.
     */
    fun onRetryClick() {
        val args = currentConfigArgs
        if (args == null) {
            ReaderLogger.warn(logTag, "retry ignored: currentConfigArgs is null")
            return
        }
        if (args.language.isNotBlank() && args.position.isNotBlank()) {
            val repository = getRepository()
            if (repository == null) {
                showToast(loadString(R.string.str_request_failed_please_try_again))
                return
            }
            ReaderLogger.debug(
                logTag,
                "retry enable multi-role: bookId=${args.bookId}, lang=${args.language}, position=${args.position}"
            )
            showLoading()
            viewModelScope.launch {
                val enableResult = repository.getBookStateAtPosition(args.bookId, args.language, args.position, null)
                // Loading is hidden before the args check, so the overlay is cleared even if the
                // request has been replaced.
                hideLoading()
                if (currentConfigArgs != args) {
                    return@launch
                }
                when (enableResult) {
                    is Result.Success -> {
                        applyParseStatus(
                            args = args,
                            status = enableResult.data.sharedParseStatus,
                            progressPercent = enableResult.data.progressPercent,
                            estimatedRemainingSeconds = enableResult.data.estimatedRemainingSeconds
                        )
                    }

                    is Result.Failed -> {
                        // As with saving, a non-blank server message is shown, and the generic
                        // request-failed text is the fallback.
                        showToast(enableResult.errorMsg.orEmpty().ifBlank { loadString(R.string.str_request_failed_please_try_again) })
                    }

                    is Result.Error -> {
                        showToast(loadString(R.string.str_request_failed_please_try_again))
                    }

                    is Result.EmptyData -> {
                        showToast(loadString(R.string.str_request_failed_please_try_again))
                    }

                    Result.Idle -> {
                        showToast(loadString(R.string.str_request_failed_please_try_again))
                    }
                }
            }
            return
        }
        ReaderLogger.warn(logTag, "retry ignored: missing language/position, bookId=${args.bookId}")
        showToast(loadString(R.string.str_request_failed_please_try_again))
    }

    /**
     * Create mode always targets the ROLES plan type with an empty id and no name. Edit mode needs
     * both a non-blank plan id and a plan type, and returns null without either one.
     */
    private fun buildPlanSource(args: MultiRoleDialogueConfigArgs): MultiRoleDialogueConfigResolvedPlanSource? {
        val resolvedPlanType = args.planType
        return if (args.mode == CalveViaEvent.ConfigMode.CREATE) {
            MultiRoleDialogueConfigResolvedPlanSource(
                planType = MultiRolePlanType.ROLES,
                planId = "",
                planName = null
            )
        } else {
            val planId = args.planId?.takeIf { it.isNotBlank() } ?: return null
            if (resolvedPlanType == null) return null
            MultiRoleDialogueConfigResolvedPlanSource(
                planType = resolvedPlanType,
                planId = planId,
                planName = args.planName
            )
        }
    }

    private fun buildDefaultPlanName(currentCustomPlanCount: Int): String {
        // The suffix is the argument plus one. startConfigPage passes 0, giving "…1". The preload
        // passes the count, so a book with 2 custom plans gets "…3".
        return loadString(R.string.str_voice_multi_role_dialogue_my_voice) + (currentCustomPlanCount + 1)
    }

    /**
     * A gender value that parses to MALE or FEMALE wins. An UNKNOWN value falls back to the item
     * type, so COMMON_MALE and COMMON_FEMALE items still get a gender.
     */
    private fun resolveGender(gender: String?, itemType: MultiRoleRoleItemType): MultiRoleGender {
        return when (val resolvedGender = MultiRoleGender.fromValue(gender)) {
            MultiRoleGender.MALE,
            MultiRoleGender.FEMALE -> {
                resolvedGender
            }

            MultiRoleGender.UNKNOWN -> {
                when (itemType) {
                    MultiRoleRoleItemType.COMMON_MALE -> MultiRoleGender.MALE
                    MultiRoleRoleItemType.COMMON_FEMALE -> MultiRoleGender.FEMALE
                    else -> MultiRoleGender.UNKNOWN
                }
            }
        }
    }

    /**
     * Returns 0 when the gender stays unknown, so the row has no icon resource.
     */
    private fun resolveGenderIcon(gender: String?, itemType: MultiRoleRoleItemType): Int {
        return when (resolveGender(gender, itemType)) {
            MultiRoleGender.MALE -> com.solviria.app.reader.R.drawable.ic_multi_role_male
            MultiRoleGender.FEMALE -> com.solviria.app.reader.R.drawable.ic_multi_role_female
            MultiRoleGender.UNKNOWN -> 0
        }
    }

    private fun resolveItemDescription(item: MultiRoleRoleItem): String? {
        return item.desc?.takeIf { it.isNotBlank() }
    }

    /**
     * Falls back to the select-voice string when the role has no name. It is used only as an
     * assigned role's name when no original voice name can be resolved.
     */
    private fun resolveRoleName(item: MultiRoleRoleItem): String {
        return item.name.takeIf { it.isNotBlank() }
            ?: loadString(R.string.str_reader_select_voice)
    }

    /**
     * Clone items map to CLONE and every other item maps to PUBLIC. This is the type recorded when
     * a voice is picked.
     */
    private fun VoiceItem.BaseVoiceItem.toVoiceType(): MultiRoleVoiceType {
        return if (this is VoiceItem.CloneVoiceItem) MultiRoleVoiceType.CLONE else MultiRoleVoiceType.PUBLIC
    }

    /**
     * Compares only the voice type and business id per role, so metadata refreshes of name, avatar
     * or playback id never count as changes. A role present in only one of the two maps does
     * count.
     */
    private fun isVoiceSelectionChanged(): Boolean {
        return roleVoices.toVoiceSelectionMap() != appliedRoleVoices.toVoiceSelectionMap()
    }

    /**
     * Builds one role row. The default side shows the role's own plan voice, the selected side
     * shows the current pick, and the preview uses the pick's playback id and language, falling
     * back to the original voice's.
     */
    private fun buildRoleItem(item: MultiRoleRoleItem): MultiRoleConfigRoleUiState {
        val selectedVoice = roleVoices[item.characterId]
        val businessVoiceId = selectedVoice?.businessVoiceId.orEmpty()
        // A role counts as assigned only when its selection has a non-blank business id. Otherwise
        // the row shows the select-voice prompt with no selected name or avatar.
        val voiceAssigned = businessVoiceId.isNotBlank()
        val originalVoiceMetadata = resolveVoiceMetadata(
            voiceType = item.voiceType,
            businessVoiceId = item.voiceId,
            playbackVoiceId = item.voiceEngine?.takeIf { it.isNotBlank() },
            voiceName = item.voiceName,
            voiceAvatarUrl = item.voiceAvatar
        )
        val changedVoiceMetadata = if (voiceAssigned && selectedVoice != null) {
            resolveVoiceMetadata(
                voiceType = selectedVoice.voiceType ?: item.voiceType,
                businessVoiceId = selectedVoice.businessVoiceId,
                playbackVoiceId = selectedVoice.playbackVoiceId?.takeIf { it.isNotBlank() },
                voiceName = selectedVoice.voiceName,
                voiceAvatarUrl = selectedVoice.voiceAvatarUrl,
                preferredVoiceItem = selectedVoice.selectedVoiceItem
            )
        } else {
            null
        }
        // The playback id from the pick wins. Without a pick, the original voice's playback id is
        // used for preview.
        val resolvedPlaybackVoiceId = changedVoiceMetadata?.playbackVoiceId ?: originalVoiceMetadata.playbackVoiceId
        val resolvedVoiceType = selectedVoice?.voiceType ?: item.voiceType
        // The pick's locale language is tried first, then the original voice's, then the system
        // language. For example, a pick with an en-US voice previews in "en".
        val resolvedAudioLanguage = changedVoiceMetadata?.voiceItem?.locale?.language?.takeIf {
            it.isNotBlank()
        } ?: originalVoiceMetadata.voiceItem?.locale?.language?.takeIf { it.isNotBlank() }
            ?: Locale.getDefault().language

        return MultiRoleConfigRoleUiState(
            id = item.characterId,
            itemType = item.itemType,
            name = item.name,
            desc = resolveItemDescription(item),
            genderIconRes = resolveGenderIcon(item.gender, item.itemType),
            hasSelectedVoice = voiceAssigned,
            defaultVoiceName = if (voiceAssigned) {
                originalVoiceMetadata.voiceName ?: resolveRoleName(item)
            } else {
                loadString(R.string.str_reader_select_voice)
            },
            defaultVoiceAvatarUrl = originalVoiceMetadata.voiceAvatarUrl,
            selectedVoiceName = if (voiceAssigned) changedVoiceMetadata?.voiceName else null,
            selectedVoiceAvatarUrl = if (voiceAssigned) changedVoiceMetadata?.voiceAvatarUrl else null,
            classicLines = item.classicLines?.takeIf { it.isNotBlank() },
            previewVoiceType = resolvedVoiceType,
            previewVoiceEngine = resolvedPlaybackVoiceId,
            previewVoiceId = resolvedPlaybackVoiceId,
            previewLanguage = resolvedAudioLanguage
        )
    }

    /**
     * Reduces each selection to a type and id pair, which is all that change detection compares.
     */
    private fun Map<String, MultiRoleDialogueConfigSelectedVoiceState>.toVoiceSelectionMap(): Map<String, Pair<MultiRoleVoiceType?, String>> {
        return mapValues { (_, selectedVoice) ->
            selectedVoice.voiceType to selectedVoice.businessVoiceId
        }
    }

    /**
     * Returns the role's selected voice item. If none is stored yet, the item is looked up and
     * cached into roleVoices, and the rows are not rebuilt.
     */
    fun getRoleVoiceItem(roleId: String): VoiceItem.BaseVoiceItem? {
        val selectedVoice = roleVoices[roleId] ?: return null
        return selectedVoice.selectedVoiceItem ?: resolveSelectedVoiceItem(selectedVoice)?.also { resolvedVoiceItem ->
            roleVoices[roleId] = selectedVoice.copy(selectedVoiceItem = resolvedVoiceItem)
        }
    }

    /**
     * Counts how many remote voices a candidate filter would keep, using the current locale,
     * without applying that filter.
     */
    fun countFilteredVoices(selection: VoiceFilterSelection): Int {
        return filterRemoteVoices(
            remoteVoices = remoteVoicesFlow.value,
            selectedLocale = selectedLocaleFlow.value,
            filterSelection = selection
        ).size
    }

    /**
     * Both sources are StateFlows, so the combined flow emits right away and again on every change
     * to either list. Each emission re-resolves the metadata of every selection.
     */
    private fun observeVoiceMetadataChanges() {
        viewModelScope.launch {
            combine(cloneVoices, remoteVoicesFlow) { clones, remoteVoices ->
                clones to remoteVoices
            }.collectLatest {
                refreshResolvedVoiceMetadata()
            }
        }
    }

    // Search order depends on the voice type: clone voices first unless the role uses a public voice
    private fun getVoicesForType(voiceType: MultiRoleVoiceType?): List<VoiceItem.BaseVoiceItem> {
        // publicVoices is a filtered subset of the remote list, so the list can hold some voices
        // twice. Callers take the first match, which makes this order their priority.
        return buildList {
            when (voiceType) {
                MultiRoleVoiceType.PUBLIC -> {
                    addAll(publicVoices.value)
                    addAll(remoteVoicesFlow.value)
                    addAll(cloneVoices.value)
                }

                MultiRoleVoiceType.CLONE,
                null -> {
                    addAll(cloneVoices.value)
                    addAll(publicVoices.value)
                    addAll(remoteVoicesFlow.value)
                }
            }
        }
    }

    /**
     * Looks up the item by the selection's stored type, business id and playback id, with no
     * stored metadata involved.
     */
    private fun resolveSelectedVoiceItem(selectedVoice: MultiRoleDialogueConfigSelectedVoiceState): VoiceItem.BaseVoiceItem? {
        return findVoiceItem(
            voiceType = selectedVoice.voiceType,
            businessVoiceId = selectedVoice.businessVoiceId,
            playbackVoiceId = selectedVoice.playbackVoiceId
        )
    }

    /**
     * Uses the preferred item when given, and otherwise searches the voice lists. Each non-blank
     * value passed in wins over the item's own. For example, a blank voiceName with a matched item
     * named "Aria" resolves to "Aria", while a given name "Hero" stays.
     */
    private fun resolveVoiceMetadata(
        voiceType: MultiRoleVoiceType?,
        businessVoiceId: String,
        playbackVoiceId: String?,
        voiceName: String?,
        voiceAvatarUrl: String?,
        preferredVoiceItem: VoiceItem.BaseVoiceItem? = null
    ): ResolvedRoleVoiceMetadata {
        val voiceItem = preferredVoiceItem ?: findVoiceItem(
            voiceType = voiceType,
            businessVoiceId = businessVoiceId,
            playbackVoiceId = playbackVoiceId
        )
        return ResolvedRoleVoiceMetadata(
            voiceName = voiceName?.takeIf { it.isNotBlank() }
                ?: voiceItem?.voiceName?.takeIf { it.isNotBlank() },
            voiceAvatarUrl = voiceAvatarUrl?.takeIf { it.isNotBlank() }
                ?: voiceItem?.remoteAvatarUrl?.takeIf { it.isNotBlank() },
            playbackVoiceId = playbackVoiceId?.takeIf { it.isNotBlank() }
                ?: voiceItem?.playbackVoiceId?.takeIf { it.isNotBlank() },
            voiceItem = voiceItem
        )
    }

    /**
     * Searches in order: the business id against three id fields in type order, then the playback
     * id in the same way, then the playback id and finally the business id in clone-first order.
     * Returns null when none match.
     */
    private fun findVoiceItem(
        voiceType: MultiRoleVoiceType?,
        businessVoiceId: String,
        playbackVoiceId: String?
    ): VoiceItem.BaseVoiceItem? {
        val voices = getVoicesForType(voiceType)
        return voices.firstOrNull { voice ->
            voice.businessVoiceId == businessVoiceId ||
                voice.voiceId == businessVoiceId ||
                voice.playbackVoiceId == businessVoiceId
        } ?: playbackVoiceId?.takeIf { it.isNotBlank() }?.let { resolvedPlaybackVoiceId ->
            voices.firstOrNull { voice ->
                voice.playbackVoiceId == resolvedPlaybackVoiceId ||
                    voice.voiceId == resolvedPlaybackVoiceId ||
                    voice.businessVoiceId == resolvedPlaybackVoiceId
            }
        } ?: findVoiceById(playbackVoiceId.orEmpty()) ?: findVoiceById(businessVoiceId)
    }

    /**
     * A blank id returns null at once, so an empty id never matches a voice with an empty field.
     */
    private fun findVoiceById(voiceId: String): VoiceItem.BaseVoiceItem? {
        if (voiceId.isBlank()) {
            return null
        }
        return getVoicesForType(null).firstOrNull { voice ->
            voice.voiceId == voiceId ||
                voice.businessVoiceId == voiceId ||
                voice.playbackVoiceId == voiceId
        }
    }

    /**
     * A voice must pass all four checks. Within the gender, texture and scene checks, matching any
     * selected value is enough, and an empty selection places no constraint.
     */
    private fun filterRemoteVoices(
        remoteVoices: List<VoiceItem.RemoteVoiceItem>,
        selectedLocale: Locale?,
        filterSelection: VoiceFilterSelection
    ): List<VoiceItem.BaseVoiceItem> {
        return remoteVoices.filter { voiceItem ->
            val matchesLocale = selectedLocale?.let { LocaleMatcher.matchesLocale(it, voiceItem.locale) } ?: true
            val remoteVoice = voiceItem.remoteVoice
            val matchesGender = if (filterSelection.genders.isNotEmpty()) {
                filterSelection.genders.any { filterGender ->
                    remoteVoice.gender.equals(filterGender.serverValue, ignoreCase = true)
                }
            } else {
                true
            }
            val matchesTexture = if (filterSelection.textureTagIds.isNotEmpty()) {
                remoteVoice.textureTags.any { it.tagId in filterSelection.textureTagIds }
            } else {
                true
            }
            val matchesScene = if (filterSelection.sceneTagIds.isNotEmpty()) {
                remoteVoice.sceneTags.any { it.tagId in filterSelection.sceneTagIds }
            } else {
                true
            }
            matchesLocale && matchesGender && matchesTexture && matchesScene
        }
    }

    /**
     * Wraps each remote voice and publishes the list, then derives the locale options by
     * lowercased language. For example, voices in en-US, en-GB and fr-FR give the options en and
     * fr.
     */
    private fun updateRemoteVoices(remoteVoices: List<RemoteVoice>) {
        val voiceItems = remoteVoices.map(VoiceItem::RemoteVoiceItem)
        ReaderLogger.debug(logTag, "update remote voices: count=${voiceItems.size}")
        remoteVoicesFlow.value = voiceItems
        val distinctLocales = voiceItems.map { it.locale }.distinctBy { locale ->
            locale.language.lowercase(Locale.US)
        }
        localesFlow.value = distinctLocales.map { locale ->
            Locale(locale.language)
        }
    }

    /**
     * Any exception is logged and swallowed. The remote list and the locale options then keep
     * their previous values, which start out empty.
     */
    private suspend fun loadRemoteVoicesFromPreference() {
        try {
            ReaderLogger.debug(logTag, "load remote voices from preference")
            val cachedVoices = ReaderPreference.getRemoteVoiceList()
            updateRemoteVoices(cachedVoices)
        } catch (e: Exception) {
            ReaderLogger.error(logTag, "loadRemoteVoicesFromPreference failed", e)
        }
    }

    /**
     * Returns the voices in the order of ids. Ids without a voice are skipped, and voices without
     * an id are left out. For example, ids [b, a, z] with voices a and b give [b, a].
     */
    private fun sortVoicesByIds(
        ids: List<String>,
        voices: List<VoiceItem.BaseVoiceItem>
    ): List<VoiceItem.BaseVoiceItem> {
        val voiceMap = voices.associateBy { it.voiceId }
        return ids.mapNotNull { voiceMap[it] }
    }

    /**
     * viewModelScope cancels its children once the view model is cleared. These jobs are also
     * cancelled explicitly before the superclass runs.
     */
    override fun onCleared() {
        ReaderLogger.debug(logTag, "onCleared: cancel polling and detail observe jobs")
        statusPollingJob?.cancel()
        detailObserveJob?.cancel()
        super.onCleared()
    }

    /**
     * Payload of saveEvent. It holds the plan type and the id that the repository returned for the
     * saved plan.
     */
    data class SavePlanResult(
        val planType: MultiRolePlanType,
        val planId: String
    )

    /**
     * The display and lookup result for one voice. Each field is null when neither the given value
     * nor the matched item supplies a non-blank one.
     */
    private data class ResolvedRoleVoiceMetadata(
        val voiceName: String?,
        val voiceAvatarUrl: String?,
        val playbackVoiceId: String?,
        val voiceItem: VoiceItem.BaseVoiceItem?
    )

    /** Log tag of this page's view model, also read by its helper coroutines. */
    internal val logTag: String = "MultiRoleDialogueConfigViewModel"

    private companion object {
        /**
         * The wait, in milliseconds, before each status request in the polling loop, so the first
         * poll comes five seconds after polling starts.
         */
        const val MULTI_ROLE_STATUS_POLL_INTERVAL_MS = 5_000L
    }
}

/** Keeps only normal voices and wraps them as voice items. */
private fun Flow<List<CloneVoice>>.toNormalVoiceItems(): Flow<List<VoiceItem.CloneVoiceItem>> =
    map { voices -> voices.filter { it.status == VoiceState.NORMAL }.map { VoiceItem.CloneVoiceItem(it) } }

/** Collects the emitted voice ids into a set. */
private fun Flow<List<String>>.toVoiceItemSet(): Flow<Set<String>> =
    map { voiceIds -> voiceIds.toSet() }
