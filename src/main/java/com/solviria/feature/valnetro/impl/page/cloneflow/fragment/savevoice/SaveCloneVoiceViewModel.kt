/*
 * Backs the save-clone-voice step: at construction it reads the clone voice held by the flow view
 * model and seeds the header, avatar and demo-audio state flows, which are combined into the UI
 * lists the screen collects. Avatars are kept as a default list, a custom list of at most one
 * entry, and a selection, all compared by data-class equality. Demo audios share one player and a
 * map of download states and one of amplitudes, both keyed by remote url. Saving picks save or
 * edit by the voice status, builds common parameters from the current header, selected avatar and
 * selected demo url, and launches the request.
 */
package com.solviria.feature.valnetro.impl.page.cloneflow.fragment.savevoice

import android.content.Context
import android.net.Uri
import androidx.lifecycle.viewModelScope
import app.image.source.ImageResource
import app.image.source.TextSpec
import app.log.ReaderLogger
import app.ui.binding.ImageResData
import app.valnetro.analytics.ValneTroAnalytics
import analytics.AnalyticsManager
import bririvo.DefaultVoiceAvatarData
import bririvo.DemoVoiceUIState as DemoVoiceUiState
import bririvo.DemoAudioDownloadState
import bririvo.PlayState
import bririvo.PlayStateData
import bririvo.VoiceAvatarItem
import bririvo.VoiceTitleUiState
import app.valnetro.base.BaseCloneStepViewModel
import com.blankj.utilcode.util.FileUtils
import com.blankj.utilcode.util.UriUtils
import com.solviria.app.core.extensions.copyToAppCache
import com.solviria.app.core.model.Result
import com.solviria.app.core.utils.createSharedFlow
import com.solviria.app.resource.R as AppR
import com.solviria.feature.valnetro.api.model.CloneVoice
import com.solviria.feature.valnetro.api.model.DemoAudio
import com.solviria.feature.valnetro.api.model.VoiceState
import com.solviria.feature.valnetro.impl.R
import com.solviria.feature.valnetro.impl.data.model.dto.request.EditCloneVoiceRequest
import com.solviria.feature.valnetro.impl.data.model.dto.request.SaveCloneVoiceRequest
import com.solviria.feature.valnetro.impl.data.player.AudioPlayer
import com.solviria.feature.valnetro.impl.data.player.PlayerFactory
import com.solviria.feature.valnetro.impl.data.player.PlayerState
import com.solviria.feature.valnetro.impl.data.repository.clone.ValneTroDataSource
import com.solviria.feature.valnetro.impl.page.cloneflow.ValneTroFlowViewModel
import com.solviria.feature.valnetro.impl.page.cloneflow.fragment.savevoice.presentation.VoiceAvatarType
import java.io.File
import java.util.Locale
import java.util.regex.Pattern
import kotlinx.coroutines.flow.*
import kotlinx.coroutines.launch

/**
 * The init block runs after the property initializers above it, so baseUrl and defaultAvatarResIds
 * are already set when avatarsById is filled and initialize runs.
 */
class SaveCloneVoiceViewModel(
    flowViewModel: ValneTroFlowViewModel,
    private val appContext: Context,
    private val valneTroRepository: ValneTroDataSource,
) : BaseCloneStepViewModel(flowViewModel) {
    /**
     * Null until initVoiceTitle runs; updateTitle only copies a non-null value, and
     * buildCommonParams reads the title, falling back to the hint.
     */
    private val headerState = MutableStateFlow<VoiceTitleUiState?>(null)
    val headerFlow = headerState.asStateFlow()

    /* ==================== region Voice Avatar ==================== */

    private val baseUrl = valneTroRepository.getWebUrl()().ifEmpty { "https://app.voicestudio.example" }
    /**
     * Position matters: avatar id i maps to element i - 1, so the seven entries must line up with
     * the 1..7 loop in init and the [1-7] digit in the portrait pattern.
     */
    private val defaultAvatarResIds = listOf(
        R.drawable.ic_voice_avatar_1,
        R.drawable.ic_voice_avatar_2,
        R.drawable.ic_voice_avatar_3,
        R.drawable.ic_voice_avatar_4,
        R.drawable.ic_voice_avatar_5,
        R.drawable.ic_voice_avatar_6,
        R.drawable.ic_voice_avatar_7,
    )
    /**
     * Filled in init with ids 1 to 7; lookups by resId or url scan entries in insertion order and
     * return the first match's id.
     */
    private val avatarsById = linkedMapOf<Int, DefaultVoiceAvatarData>()

    /**
     * Null means not yet initialised; allVoiceAvatars emits nothing until both this and
     * customVoiceAvatars are set.
     */
    private val defaultVoiceAvatars = MutableStateFlow<List<VoiceAvatarWithType>?>(null)
    /**
     * Every write in this class sets either an empty list or a one-element list, so at most one
     * custom avatar exists at a time.
     */
    private val customVoiceAvatars = MutableStateFlow<List<VoiceAvatarWithType>?>(null)
    // allVoiceAvatars: default + custom avatars
    private val allVoiceAvatars = combine(
        defaultVoiceAvatars,
        customVoiceAvatars,
    ) { defaultAvatarList, customAvatarList ->
        if (defaultAvatarList == null || customAvatarList == null) {
            // Returning null lets filterNotNull drop the emission, so subscribers keep the initial
            // empty list until both lists are initialised.
            return@combine null
        }
        defaultAvatarList + customAvatarList
    }.filterNotNull().stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    private val selectedVoiceAvatar = MutableStateFlow<VoiceAvatarWithType?>(null)
    val voiceAvatarUiStates = combine(
        selectedVoiceAvatar,
        allVoiceAvatars,
    ) { selectedInfo, allInfoList ->
        if (selectedInfo == null || allInfoList.isEmpty()) {
            // Without a selection nothing is emitted, so if initDefaultSelectAvatar leaves the
            // selection null the avatar row stays empty.
            return@combine null
        }
        buildVoiceAvatarList(selectedInfo, allInfoList)
    }.filterNotNull().stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    /**
     * Converts avatars into items, dropping any ADD entries, then appends the add button only when
     * no custom item exists. Example: 7 defaults and no custom give 8 items ending with the add
     * button; 7 defaults and 1 custom give 8 items and no add button.
     */
    private fun buildVoiceAvatarList(
        selectedInfo: VoiceAvatarWithType?,
        allVoiceAvatarList: List<VoiceAvatarWithType>,
    ) = allVoiceAvatarList.mapNotNull {
        when (it.type) {
            VoiceAvatarType.DEFAULT_VOICE_AVATAR -> {
                val resourcePath = it.imageResource
                val avatarId = if (resourcePath is ImageResource.ColorSource) {
                    // The id only feeds the accessibility label; a resId not found among the
                    // defaults is labelled as avatar 1.
                    findAvatarIdByResId(resourcePath.resId) ?: 1
                } else {
                    1
                }
                val imageResData = ImageResData(resourcePath)
                val contentDescription = appContext.getString(
                    R.string.str_a11y_default_voice_avatar_number,
                    avatarId,
                )
                // Data-class equality on type and imageResource decides which item is marked
                // selected.
                val selected = selectedInfo == it
                VoiceAvatarItem.DefaultVoiceAvatar(imageResData, contentDescription, selected, ::onDefaultAvatarSelected)
            }

            VoiceAvatarType.CUSTOM_VOICE_AVATAR -> {
                val resourcePath = it.imageResource
                val portrait = if (resourcePath is ImageResource.DrawablePath) {
                    resourcePath.path
                } else {
                    null
                }
                val imageResData = ImageResData(resourcePath)
                val selected = selectedInfo == it
                VoiceAvatarItem.CustomVoiceAvatar(imageResData, selected, ::onCustomAvatarSelected, ::onCustomAvatarDelete)
            }

            VoiceAvatarType.ADD_VOICE_AVATAR -> {
                null
            }
        }
    }.toMutableList().run {
        val customAvatarExist = any { it.avatarType == VoiceAvatarType.CUSTOM_VOICE_AVATAR }
        if (!customAvatarExist) {
            val addIconRes = R.drawable.ic_voice_avatar_add
            val imageResData = ImageResData(ImageResource.ColorSource(addIconRes))
            add(VoiceAvatarItem.AddVoiceAvatar(imageResData, ::onAddAvatarClick))
        }
        toList()
    }

    private fun onDefaultAvatarSelected(it: VoiceAvatarItem.DefaultVoiceAvatar) {
        // Clicking the already selected default leaves the selection untouched.
        if (it.selected) {
            return
        }
        selectedVoiceAvatar.value = VoiceAvatarWithType(
            type = VoiceAvatarType.DEFAULT_VOICE_AVATAR,
            imageResource = it.imageResData.imageRes,
        )
    }

    private fun onCustomAvatarSelected(it: VoiceAvatarItem.CustomVoiceAvatar) {
        selectedVoiceAvatar.value = VoiceAvatarWithType(
            type = VoiceAvatarType.CUSTOM_VOICE_AVATAR,
            imageResource = it.imageResData.imageRes,
        )
    }

    /**
     * Clearing the custom list also brings the add button back in buildVoiceAvatarList; if the
     * deleted avatar was selected, selection falls back to the first default avatar.
     */
    private fun onCustomAvatarDelete(customVoiceAvatar: VoiceAvatarItem.CustomVoiceAvatar) {
        ReaderLogger.debug(tag, "onClickDeleteAction")
        customVoiceAvatars.value = emptyList()
        if (customVoiceAvatar.selected) {
            selectedVoiceAvatar.value = getFirstVoiceAvatar()
        }
    }

    /**
     * Only forwards to onClickAddVoiceAvatar, which emits on addVoiceAvatarEvents.
     */
    private fun onAddAvatarClick(it: VoiceAvatarItem.AddVoiceAvatar) {
        onClickAddVoiceAvatar()
    }

    private val addVoiceAvatarEvents = createSharedFlow<Boolean>()
    val addVoiceAvatarEventsFlow = addVoiceAvatarEvents.asSharedFlow()

    /* ==================== endregion ==================== */

    /* ==================== region Demo Voices ==================== */

    internal val demoAudios = MutableStateFlow<List<DemoAudio>?>(null)
    /**
     * Keyed by remote url; checkAndDownloadDemoAudio merges one entry per audio into the map.
     */
    internal val demoAudioDownloadStates = MutableStateFlow<Map<String, DemoAudioDownloadState>>(emptyMap())
    /**
     * Keyed by remote url; initDemoVoiceList seeds each list with UI_WAVE_AMPLITUDES_COUNT zeros,
     * and generateWaveSample later replaces it with extracted amplitudes.
     */
    internal val demoAudioAmplitudes = MutableStateFlow<Map<String, List<Int>>>(emptyMap())
    /**
     * Starts as the first demo audio's url and becomes the demoVoiceAudio sent in the save
     * request.
     */
    private val selectedDemoAudioUrl = MutableStateFlow<String?>(null)
    /**
     * Local path of the file last loaded into the player; togglePlayback compares against it to
     * choose switching or toggling, and buildDemoVoiceUiStates gives live play data only to the
     * row with this path.
     */
    private val playingPath = MutableStateFlow<String?>(null)
    /**
     * Although lazy, the playbackProgress initializer reads player.state, so the factory runs
     * during construction.
     */
    private val player by lazy { createPlayer() }
    /**
     * Progress is the current position divided by the value from player.position, clamped to 0..1;
     * it is 0 when not Playing or when that value is not positive. Example: currentPosition 3f
     * over 12f gives 0.25.
     */
    val playbackProgress = player.state
        .combine(player.position) { state, duration ->
            when (state) {
                is PlayerState.Playing -> {
                    if (duration > 0f) {
                        (state.currentPosition / duration).coerceIn(0f, 1f)
                    } else {
                        0f
                    }
                }

                else -> 0f
            }
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), 0f)
    /**
     * Player states pass through PlayStateCollector and distinctUntilChanged, are paired with the
     * position flow, and PlayStateDataCombiner turns each pair into the PlayStateData used by the
     * demo rows.
     */
    private val playState = combine(
        flow { player.state.collect(PlayStateCollector(this)) }.distinctUntilChanged(),
        player.position,
    ) { playState, duration ->
        PlayStateDataCombiner()(playState, duration)
    }
    /**
     * Emits only when the demo list is non-null, a url is selected and both maps are non-empty;
     * because the selection is the first audio's url, a null or empty demo list keeps the initial
     * empty list.
     */
    val demoVoiceUiStates = combine(
        demoAudios,
        selectedDemoAudioUrl,
        demoAudioDownloadStates,
        demoAudioAmplitudes,
        playState,
    ) { demoAudioList, selectedUrl, downloadMap, amplitudesMap, playState ->
        if (demoAudioList == null || selectedUrl.isNullOrEmpty() || downloadMap.isEmpty() || amplitudesMap.isEmpty()) {
            return@combine null
        }
        buildDemoVoiceUiStates(
            demoAudioList = demoAudioList,
            selectedDemoAudioUrl = selectedUrl,
            demoAudioDownloadStateMap = downloadMap,
            amplitudesDataMap = amplitudesMap,
            playStateData = playState,
        )
    }.filterNotNull().stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    /**
     * Passed to each demo row; a row click changes the selection but does not start playback.
     */
    private fun onDemoItemClick(it: DemoVoiceUiState) {
        ReaderLogger.debug(tag, "onClickItemAction")
        updateSelectedDemoVoice(it)
    }

    private fun onDemoPlayClick(it: DemoVoiceUiState) {
        togglePlayback(it)
    }

    /* ==================== endregion ==================== */

    init {
        (1..7).forEach { i ->
            avatarsById[i] = DefaultVoiceAvatarData(
                id = i,
                resId = defaultAvatarResIds[i - 1],
                url = buildDefaultPortraitUrl(i),
            )
        }
        // Runs after avatarsById is filled, since initialize resolves portrait urls to avatar ids
        // through it.
        initialize()
    }

    /* ==================== region Init ==================== */

    private fun initialize() {
        ReaderLogger.debug(tag, "init")
        // When the flow has no clone voice, initialization stops after requesting an activity
        // recreate, and every flow keeps its initial value.
        val cloneVoice = flowViewModel.uiState.value.initCloneVoice
        if (cloneVoice == null) {
            ReaderLogger.error(tag, "init: editedCloneVoice is null")
            postRecreateActivity()
            return
        }
        // Order matters: defaults and the custom list must be set before initDefaultSelectAvatar,
        // because it searches defaultVoiceAvatars.value and customVoiceAvatars.value.
        trackShowSaveVoice(cloneVoice)
        initVoiceTitle(cloneVoice)
        initDefaultVoiceAvatarList()
        initAddedVoiceAvatarList(cloneVoice)
        initDefaultSelectAvatar(cloneVoice)
        initDemoVoiceList(cloneVoice)
    }

    private fun initVoiceTitle(cloneVoice: CloneVoice) {
        ReaderLogger.debug(tag, "initVoiceTitle")
        val voiceTitle = cloneVoice.title
        // The count is the size of the repository's current clone-voice list at this moment; it is
        // formatted into the hint, which also serves as the fallback title when saving.
        val voiceCountTotal = valneTroRepository.observeCloneVoices().value.size
        val voiceCountTotalString = appContext.getString(AppR.string.str_save_clone_voice__my_voice_, voiceCountTotal)
        headerState.value = VoiceTitleUiState(
            title = TextSpec.FromString(voiceTitle),
            hint = TextSpec.FromString(voiceCountTotalString),
        )
    }

    private fun initDefaultVoiceAvatarList() {
        ReaderLogger.debug(tag, "initDefaultVoiceAvatarList")
        // Each drawable id is wrapped in ColorSource, in the same order as the ids in avatarsById.
        defaultVoiceAvatars.value = defaultAvatarResIds.map {
            VoiceAvatarWithType(
                type = VoiceAvatarType.DEFAULT_VOICE_AVATAR,
                imageResource = ImageResource.ColorSource(it),
            )
        }
    }

    private fun initAddedVoiceAvatarList(initCloneVoice: CloneVoice) {
        ReaderLogger.debug(tag, "initAddedVoiceAvatarList")
        val originalPortrait = resolveInitPortrait(initCloneVoice)
        // A portrait that equals one of the built default urls becomes no custom entry; any other
        // portrait string becomes the single custom avatar.
        val avatarId = findAvatarIdByUrl(originalPortrait)
        if (avatarId == null) {
            customVoiceAvatars.value = listOf(
                VoiceAvatarWithType(
                    type = VoiceAvatarType.CUSTOM_VOICE_AVATAR,
                    imageResource = ImageResource.DrawablePath(originalPortrait),
                ),
            )
        } else {
            customVoiceAvatars.value = emptyList()
        }
    }

    private fun initDefaultSelectAvatar(initCloneVoice: CloneVoice) {
        ReaderLogger.debug(tag, "initDefaultSelectAvatar")
        val originalPortrait = resolveInitPortrait(initCloneVoice)
        val avatarId = findAvatarIdByUrl(originalPortrait)
        // A default id selects the matching default entry; otherwise the custom entry with the
        // same path is selected, or null when none matches.
        if (avatarId != null) {
            selectedVoiceAvatar.value = findDefaultVoiceAvatar(avatarId)
        } else {
            val customAvatar = customVoiceAvatars.value?.find {
                it.imageResource == ImageResource.DrawablePath(originalPortrait)
            }
            selectedVoiceAvatar.value = customAvatar
        }
    }

    /**
     * Replaces the host of a default avatar url with the app host.
     */
    private fun resolveInitPortrait(initCloneVoice: CloneVoice): String {
        val portrait = initCloneVoice.portrait
        // An empty portrait is returned unchanged without matching.
        if (portrait.isEmpty()) {
            return portrait
        }
        // Matches http or https with any host and a path ending in
        // /static/file/default/voice_portrait/N.png, N from 1 to 7. Only the authority is replaced
        // by baseUrl's, keeping scheme and path, so findAvatarIdByUrl can match it exactly; a
        // scheme different from baseUrl's leaves no match.
        val isDefaultAvatar = Pattern
            .compile("^https?://[^/]+/static/file/default/voice_portrait/([1-7])\\.png$")
            .matcher(portrait)
            .matches()
        val finalUrl = if (isDefaultAvatar) {
            Uri.parse(portrait).buildUpon()
                .encodedAuthority(baseUrl.removePrefix("http://").removePrefix("https://"))
                .build()
                .toString()
        } else {
            portrait
        }
        ReaderLogger.debug(
            tag,
            "getInitCloneVoiceAvatarCompatDomain: originalUrl=$portrait\nfinalUrl=$finalUrl",
        )
        return finalUrl
    }

    /**
     * Selects the first audio, seeds zero amplitudes so demoVoiceUiStates can emit, then checks or
     * downloads each file.
     */
    private fun initDemoVoiceList(initCloneVoice: CloneVoice) {
        ReaderLogger.debug(tag, "initDemoVoiceList")
        val demoAudioList = initCloneVoice.demoAudioList
        demoAudios.value = demoAudioList
        selectedDemoAudioUrl.value = demoAudioList?.firstOrNull()?.remoteUrl
        if (demoAudioList != null && demoAudioList.isNotEmpty()) {
            val audiosDataMap = demoAudioList.associate { audio ->
                audio.remoteUrl to List(UI_WAVE_AMPLITUDES_COUNT) { 0 }
            }
            demoAudioAmplitudes.value = audiosDataMap
            // map is used only for its side effects; each call updates the download-state and
            // amplitude maps.
            demoAudioList.map { demoAudio ->
                checkAndDownloadDemoAudio(initCloneVoice.voiceId, demoAudio)
            }
        }
    }

    /**
     * True when the list is null or holds fewer than 2 entries; used only for analytics.
     */
    private fun hasTooFewDemoAudios(initCloneVoice: CloneVoice): Boolean {
        val demoAudioList = initCloneVoice.demoAudioList
        val demoAudioCount = demoAudioList?.size ?: 0
        return demoAudioCount < 2
    }

    /* ==================== endregion ==================== */

    private fun onClickAddVoiceAvatar() {
        ReaderLogger.debug(tag, "onClickAddVoiceAvatar")
        // emit is a suspend call, so it is launched in viewModelScope.
        viewModelScope.launch {
            addVoiceAvatarEvents.emit(true)
        }
    }

    /**
     * Save or Edit Voice
     */
    fun onClickSaveCloneVoice() {
        ReaderLogger.info(tag, "onClickSaveCloneVoice")
        val initCloneVoice = flowViewModel.uiState.value.initCloneVoice
        if (initCloneVoice == null) {
            ReaderLogger.error(tag, "onClickSaveCloneVoice: initCloneVoice is null")
            showToastResource(AppR.string.str_save_clone_voice__save_failed)
            postRecreateActivity()
            return
        }
        when (initCloneVoice.status) {
            VoiceState.PENDING_SAVE -> saveCloneVoice()
            VoiceState.NORMAL -> editCloneVoice()
            else -> {
                ReaderLogger.error(tag, "onClickSaveCloneVoice: init clone voice state illegal: ${initCloneVoice.status}")
                showToastResource(AppR.string.str_save_clone_voice__save_failed)
                postRecreateActivity()
            }
        }
    }

    /* ==================== region Audio ==================== */
    private fun togglePlayback(demoVoiceUIState: DemoVoiceUiState) {
        // Rows without a local file path are ignored, so a demo that has not finished downloading
        // cannot be played.
        val newPath = demoVoiceUIState.localFilePath ?: return
        val currentPath = playingPath.value
        val state = player.state.value
        ReaderLogger.debug(tag, "togglePlayback: newPath=$newPath, currentPath=$currentPath, state=$state")

        // 切换路径则重置并播放
        if (currentPath != newPath) {
            ReaderLogger.info(tag, "switch audio source")
            player.reset()
            player.prepare(newPath)
            player.play()
            // Recorded after starting so the next click on the same row takes the toggle branch
            // below.
            playingPath.value = newPath
            return
        }

        // 同一路径 根据当前状态进行播放控制
        when (state) {
            is PlayerState.Playing -> {
                player.pause()
            }

            is PlayerState.Paused -> {
                player.play()
            }

            is PlayerState.Completed -> {
                // A finished clip is rewound to the start before playing again.
                player.seekTo(0f)
                player.play()
            }

            is PlayerState.Idle -> {
                player.prepare(newPath)
                player.play()
            }

            is PlayerState.Preparing -> {
                // 准备中点击忽略
            }

            is PlayerState.Error -> {
                player.reset()
                player.prepare(newPath)
                player.play()
            }
        }
    }

    /**
     * Only changes which demo is sent on save; playback is left alone.
     */
    private fun updateSelectedDemoVoice(clickedDemoUiState: DemoVoiceUiState) {
        ReaderLogger.debug(tag, "updateSelectedDemoVoice")
        val newSelectUrl = clickedDemoUiState.url
        if (selectedDemoAudioUrl.value == newSelectUrl) {
            ReaderLogger.warn(tag, "updateSelectedDemoVoice: current already selected")
            return
        }
        selectedDemoAudioUrl.value = newSelectUrl
    }

    /* ==================== endregion ==================== */

    private fun createPlayer(): AudioPlayer {
        return PlayerFactory.create()
    }

    /**
     * demoVoiceAudio stays null for edits; saves require it.
     */
    data class CloneVoiceCommonParams(
        val voiceId: String,
        val title: String,
        val portrait: String,
        val demoVoiceAudio: String? = null,
    )

    /**
     * Parameters are validated synchronously; on failure a toast is shown and loading is never
     * started. Otherwise loading is shown and CloneVoiceActionRunner receives a function that
     * turns the params into a suspend call of requestFn(buildRequest(params)), the params, an
     * invoker that runs that call, and this view model.
     */
    private fun <Data : Any> executeCloneVoiceAction(
        needDemoAudio: Boolean,
        buildRequest: (params: CloneVoiceCommonParams) -> Data,
        requestFn: suspend (data: Data) -> Result<Unit>,
    ) {
        val params = buildCommonParams(needDemoAudio)
        if (params == null) {
            showToastResource(AppR.string.str_save_clone_voice__save_failed)
            return
        }
        showLoading()
        viewModelScope.launch {
            CloneVoiceActionRunner({ p -> { requestFn(buildRequest(p)) } }, params, { action -> action() }, this@SaveCloneVoiceViewModel).run()
        }
    }

    /**
     * Checks run in order (demo url, voiceId, title, portrait); portrait comes last because
     * resolving a local custom avatar copies the file into the app cache.
     */
    private fun buildCommonParams(needDemoAudio: Boolean): CloneVoiceCommonParams? {
        val demoAudio = selectedDemoAudioUrl.value
        if (needDemoAudio && demoAudio.isNullOrEmpty()) {
            ReaderLogger.error(tag, "demoVoiceAudio is null or empty")
            return null
        }
        val voiceId = flowViewModel.uiState.value.initCloneVoice?.voiceId
        if (voiceId.isNullOrEmpty()) {
            ReaderLogger.error(tag, "voiceId is null or empty")
            return null
        }
        val title = headerState.value?.let {
            // A blank title falls back to the trimmed hint, the voice-count string from
            // initVoiceTitle.
            it.title.resolve(appContext).toString().trim().ifEmpty {
                it.hint.resolve(appContext).toString().trim()
            }
        }
        if (title.isNullOrEmpty()) {
            ReaderLogger.error(tag, "title is null or empty")
            return null
        }
        val portrait = resolveSelectedPortraitOrNull()
        if (portrait.isNullOrEmpty()) {
            ReaderLogger.error(tag, "portrait is null or empty")
            return null
        }
        return CloneVoiceCommonParams(voiceId, title, portrait, demoAudio)
    }

    /**
     * Does nothing when the resolved current title equals the text; a null header stays null.
     */
    fun updateTitle(text: String) {
        val old = headerState.value?.title?.resolve(appContext)
        if (old == text) return
        headerState.update { uiState ->
            uiState?.copy(title = TextSpec.FromString(text))
        }
    }

    /**
     * A uri that cannot be turned into an existing file is ignored; otherwise the file replaces
     * the single custom slot and becomes the selection.
     */
    fun onPickVoiceAvatar(uri: Uri) {
        ReaderLogger.info(tag, "onPickVoiceAvatar: uri=$uri")
        val avatarFile = UriUtils.uri2File(uri)
        if (avatarFile == null || !avatarFile.exists()) {
            ReaderLogger.error(tag, "onPickVoiceAvatar: avatarFile not exists")
            return
        }
        val avatarWithType = VoiceAvatarWithType(
            type = VoiceAvatarType.CUSTOM_VOICE_AVATAR,
            imageResource = ImageResource.DrawablePath(avatarFile.absolutePath),
        )
        customVoiceAvatars.value = listOf(avatarWithType)
        selectedVoiceAvatar.value = avatarWithType
    }

    override fun onCleared() {
        super.onCleared()
        ReaderLogger.info(tag, "onCleared")
        // The shared player is released when the view model is cleared.
        player.release()
    }

    /**
     * Equality of type and imageResource is what selection checks and list searches compare.
     */
    internal data class VoiceAvatarWithType(
        val type: VoiceAvatarType,
        val imageResource: ImageResource,
    )

    // Digits are formatted independently of the device locale so the url matches the server's
    private fun buildDefaultPortraitUrl(id: Int) =
        String.format(Locale.ROOT, "%s/static/file/default/voice_portrait/%d.png", baseUrl, id)

    /**
     * The first default entry corresponds to avatar id 1.
     */
    private fun getFirstVoiceAvatar(): VoiceAvatarWithType? {
        return defaultVoiceAvatars.value?.firstOrNull()
    }

    /**
     * An existing local file is marked Downloaded and its waveform is extracted from that file;
     * otherwise the entry is marked Downloading and a download starts. The single-entry map is
     * merged into the shared state, so states for other urls are kept.
     */
    private fun checkAndDownloadDemoAudio(voiceId: String, demoAudio: DemoAudio) {
        ReaderLogger.debug(tag, "checkAndDownloadDemoAudio: voiceId=$voiceId, demoAudio=$demoAudio")
        val remoteUrl = demoAudio.remoteUrl
        val localPath = demoAudio.localPath
        val downloadStates = LinkedHashMap<String, DemoAudioDownloadState>()
        val isDownloaded = FileUtils.isFileExists(localPath)
        if (isDownloaded) {
            downloadStates[remoteUrl] = DemoAudioDownloadState.Downloaded
            generateWaveSample(remoteUrl, localPath!!) // obtain from local file
        } else {
            downloadStates[remoteUrl] = DemoAudioDownloadState.Downloading
            downloadDemoAudio(voiceId, remoteUrl)
        }
        demoAudioDownloadStates.update { it + downloadStates }
    }

    /**
     * Maps the id to its drawable resId, then finds the ColorSource entry with that resId in the
     * default list.
     */
    private fun findDefaultVoiceAvatar(id: Int): VoiceAvatarWithType? {
        val defaultAvatar = avatarsById[id] ?: return null
        val resId = defaultAvatar.resId
        return defaultVoiceAvatars.value?.find {
            val imageResource = it.imageResource
            imageResource is ImageResource.ColorSource && imageResource.resId == resId
        }
    }

    private fun findAvatarIdByResId(resId: Int): Int? {
        return avatarsById.entries.find { it.value.resId == resId }?.key
    }

    /**
     * Compares the full string exactly, so a null url or any difference in scheme, host or path
     * gives null.
     */
    private fun findAvatarIdByUrl(url: String?): Int? {
        return avatarsById.entries.find { it.value.url == url }?.key
    }

    /**
     * Analytics are tracked inside the request function, using the resolved portrait to tell
     * default from custom and the initial clone voice's demo count.
     */
    private fun saveCloneVoice() {
        ReaderLogger.debug(tag, "saveCloneVoice")
        executeCloneVoiceAction(
            needDemoAudio = true,
            buildRequest = ::buildSaveRequest,
        ) { requestData ->
            val isDefaultAvatar = findAvatarIdByUrl(requestData.portrait) != null
            val voiceTooShort = flowViewModel.uiState.value.initCloneVoice?.let {
                hasTooFewDemoAudios(it)
            } == true
            AnalyticsManager.getTypedService(ValneTroAnalytics::class.java).trackSaveVoice(isDefaultAvatar, voiceTooShort)
            valneTroRepository.saveCloneVoice(
                requestData,
            )
        }
    }

    /**
     * demoVoiceAudio is not null here because the save path calls buildCommonParams with
     * needDemoAudio true, which rejects a null or empty url.
     */
    private fun buildSaveRequest(params: CloneVoiceCommonParams): SaveCloneVoiceRequest {
        return SaveCloneVoiceRequest(
            demoVoiceAudio = params.demoVoiceAudio!!,
            voiceId = params.voiceId,
            title = params.title,
            portrait = params.portrait,
        )
    }

    /**
     * A default avatar resolves to its built url, or to a fixed default url when its id is not
     * found; a custom http path is returned as is; a local custom path is copied to the app cache
     * and the copy's result returned, or null when the copy throws, which makes buildCommonParams
     * fail.
     */
    private fun resolveSelectedPortraitOrNull(): String? {
        val selectedAvatar = selectedVoiceAvatar.value ?: return null
        var portrait: String? = null
        when (selectedAvatar.type) {
            VoiceAvatarType.DEFAULT_VOICE_AVATAR -> {
                val resourcePath = selectedAvatar.imageResource
                val avatarId = if (resourcePath is ImageResource.ColorSource) {
                    findAvatarIdByResId(resourcePath.resId)
                } else {
                    null
                }
                portrait = avatarsById[avatarId]?.url
                // resolveDefaultAvatarUrl guarantees a non-empty url for the default branch.
                portrait = resolveDefaultAvatarUrl(portrait)
            }

            VoiceAvatarType.CUSTOM_VOICE_AVATAR -> {
                val imageResource = selectedAvatar.imageResource
                if (imageResource is ImageResource.DrawablePath) {
                    portrait = imageResource.path
                    ReaderLogger.debug(tag, "getSelectedVoiceAvatar: CUSTOM_VOICE_AVATAR path=$portrait")
                    if (portrait.startsWith("http")) {
                        return portrait
                    }
                    portrait = runCatching {
                        File(portrait).copyToAppCache()
                    }.onFailure {
                        ReaderLogger.error(tag, "getSelectedVoiceAvatar: e=${it.message}")
                    }.getOrNull()
                } else {
                    ReaderLogger.error(tag, "getSelectedVoiceAvatar: imageResource is not ImageResource.DrawablePath")
                }
            }

            VoiceAvatarType.ADD_VOICE_AVATAR -> {
                // ignore this case
            }
        }
        return portrait
    }

    private fun resolveDefaultAvatarUrl(url: String?): String {
        return if (url.isNullOrEmpty()) {
            "https://app.voicestudio.example/static/file/default/voice_portrait/1.png"
        } else {
            url
        }
    }

    /**
     * Download progress is collected in viewModelScope through DownloadStateCollector for this
     * remote url.
     */
    private fun downloadDemoAudio(voiceId: String, remoteUrl: String) {
        ReaderLogger.debug(tag, "downloadDemoAudio: voiceId=$voiceId, remoteUrl=$remoteUrl")
        viewModelScope.launch {
            valneTroRepository.downloadCloneVoice(voiceId, remoteUrl)
                .collect(DownloadStateCollector(this@SaveCloneVoiceViewModel, remoteUrl))
        }
    }

    /**
     * Edits do not require a demo audio, so the request carries only id, title and portrait.
     */
    private fun editCloneVoice() {
        ReaderLogger.debug(tag, "editCloneVoice")
        executeCloneVoiceAction(
            needDemoAudio = false,
            buildRequest = ::buildEditRequest,
            requestFn = { valneTroRepository.editCloneVoice(it) },
        )
    }

    private fun buildEditRequest(params: CloneVoiceCommonParams): EditCloneVoiceRequest {
        return EditCloneVoiceRequest(
            voiceId = params.voiceId,
            title = params.title,
            portrait = params.portrait,
        )
    }

    /**
     * Extraction runs in a coroutine, and its result replaces the zero placeholder for this remote
     * url.
     */
    internal fun generateWaveSample(remoteUrl: String, path: String) {
        ReaderLogger.debug(tag, "generateWaveSample: remoteUrl=$remoteUrl, path=$path")
        viewModelScope.launch {
            val amplitudes = valneTroRepository.extractWaveAmplitudes(path, UI_WAVE_AMPLITUDES_COUNT)
            demoAudioAmplitudes.update { it + (remoteUrl to amplitudes) }
        }
    }

    /**
     * Only a voice still pending save triggers the show event; enum constants are singletons, so
     * === matches ==.
     */
    private fun trackShowSaveVoice(initCloneVoice: CloneVoice) {
        val state = initCloneVoice.status
        ReaderLogger.debug(tag, "analyticsShowSaveVoice: state=$state")
        if (state === VoiceState.PENDING_SAVE) {
            AnalyticsManager.getTypedService(ValneTroAnalytics::class.java)
                .showSaveVoice(hasTooFewDemoAudios(initCloneVoice))
        }
    }

    /**
     * Numbers rows from 1 for the accessibility label; only the row whose local path equals
     * playingPath shows live play data, and missing map entries fall back to NotDownloaded and a
     * zero waveform.
     */
    private fun buildDemoVoiceUiStates(
        demoAudioList: List<DemoAudio>,
        selectedDemoAudioUrl: String,
        demoAudioDownloadStateMap: Map<String, DemoAudioDownloadState>,
        amplitudesDataMap: Map<String, List<Int>>,
        playStateData: PlayStateData,
    ): List<DemoVoiceUiState> = demoAudioList.mapIndexed { index, demoAudio ->
        val number = index + 1
        val remoteUrl = demoAudio.remoteUrl
        val localFilePath = demoAudio.localPath
        val displayPlayStateData = if (localFilePath == playingPath.value) {
            playStateData
        } else {
            PlayStateData.Default
        }
        DemoVoiceUiState(
            url = remoteUrl,
            accessibilityLabel = appContext.getString(R.string.str_a11y_voice_sample_number, number),
            localFilePath = localFilePath,
            selected = remoteUrl == selectedDemoAudioUrl,
            downloadState = demoAudioDownloadStateMap[remoteUrl]
                ?: DemoAudioDownloadState.NotDownloaded,
            amplitudesData = amplitudesDataMap[remoteUrl] ?: List(UI_WAVE_AMPLITUDES_COUNT) { 0 },
            playStateData = displayPlayStateData,
            onClickItemAction = ::onDemoItemClick,
            onClickPlayPauseAction = ::onDemoPlayClick,
        )
    }

    companion object {
        /**
         * Length of each amplitude list: the zero placeholders, the fallback in
         * buildDemoVoiceUiStates and the requested extraction size.
         */
        private const val UI_WAVE_AMPLITUDES_COUNT = 50
    }
}
