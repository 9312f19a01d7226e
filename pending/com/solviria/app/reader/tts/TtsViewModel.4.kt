package com.solviria.app.reader.tts

import android.net.Uri
import android.speech.tts.Voice
import backgroundmusic.BackgroundMusicSelection
import com.solviria.app.core.base.app.BaseApp
import com.solviria.app.reader.Reader
import com.solviria.app.reader.data.model.ui.VoiceItem
import com.solviria.app.reader.manager.conversion.preparation.UploadPreparationUseCase
import com.solviria.app.reader.page.ReaderRepository
import com.solviria.app.reader.preference.PreferencesEditor
import com.solviria.app.reader.tts.native_.NativeTtsNavigatorFactory
import com.solviria.app.reader.tts.offline.OfflineTtsException
import com.solviria.app.reader.tts.preview.UrlPreviewPlaybackController
import com.solviria.app.reader.tts.remotetts.TtsEngineError
import com.solviria.app.reader.utils.LocaleMatcher
import com.solviria.app.reader.widget.voice.TtsMenuStateListener
import com.solviria.reader.nativ.online.OnlineBookSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import app.log.ReaderLogger
import org.readium.navigator.media.tts.TtsNavigatorFactory
import org.readium.navigator.media.tts.android.AndroidTtsEngine
import org.readium.navigator.media.tts.android.AndroidTtsPreferences
import org.readium.navigator.media.tts.android.a1_2
import org.readium.navigator.media.tts.android.x0_2
import org.readium.navigator.media.tts.j_2
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Publication
import app.pelvebex.UiState
import voicebutton.VoiceButtonState
import java.io.File
import java.util.Locale

/**
 * TtsViewModel – TTS 播放 ViewModel
 *
 * 监听 TTS navigator 回调，管理音色列表、播放位置与事件通道。
 */
class TtsViewModel : j_2.b_2, TtsMenuStateListener {

    private var currentLocator: Locator? = null

    /** 单音色试听结束后恢复播放时使用的 Locator。 */
    private var lastLocator: Locator? = null

    /** 单音色试听结束后是否恢复播放。 */
    private var isAutoPlayPending = false

    private var isAutoStopEnabled = false

    private var isSuspended = false

    private var active = false

    private var multiRolePreviewPending = false

    private var lastUpdateTime = 0L

    /** 单音色试听的代数，只有最新一次试听结束时才处理。 */
    private var generation2 = 0L

    private var playbackJob: Job? = null

    private val scope: CoroutineScope

    private val publication: Publication

    private val bookId: String

    private val navigatorFactory: TtsNavigatorFactory<a1_2, AndroidTtsPreferences, x0_2, AndroidTtsEngine.a_2, AndroidTtsEngine.Voice>

    private val remoteNavigatorFactory: TtsNavigatorFactory<a1_2, AndroidTtsPreferences, x0_2, TtsEngineError, AndroidTtsEngine.Voice>

    private val offlineNavigatorFactory: TtsNavigatorFactory<a1_2, AndroidTtsPreferences, x0_2, OfflineTtsException, AndroidTtsEngine.Voice>?

    private val mediaServiceFacade: MediaServiceFacade

    private val preferencesEditor: PreferencesEditor<AndroidTtsPreferences>

    private val readerLocator: StateFlow<Locator?>

    private val uiState: StateFlow<UiState>

    private val bookName: String

    private val bookPath: String

    private val nativeOnlineSource: OnlineBookSource

    private var localeState: MutableStateFlow<Locale?>

    private val localeFlow: StateFlow<Locale?>

    private val loopPlaybackMode: StateFlow<TtsLoopPlaybackMode>

    private val localVoiceButtonState: MutableStateFlow<VoiceButtonState>

    private val otherVoiceButtonState: MutableStateFlow<VoiceButtonState>

    private val filterVisibleState: MutableStateFlow<Boolean>

    private var voiceItems: MutableStateFlow<List<VoiceItem>>

    private var cloneVoicesState: MutableStateFlow<List<VoiceItem>>

    private val rateState: MutableStateFlow<Float>

    private val readyState: StateFlow<Boolean>

    private val stateFlowsByKey: Map<String, StateFlow<Boolean>>

    private val eventChannel: Channel<Event>

    private val locatorChannel: Channel<Locator>

    private val uploadPreparationUseCase: Lazy<UploadPreparationUseCase?>

    private val voicePreviewPlayer: Lazy<UrlPreviewPlaybackController>

    private val currentLocatorState: MutableStateFlow<Locator?>

    private val ttsLocator: StateFlow<Locator?>

    private val playbackLocator: StateFlow<Locator?>

    /**
     * 多角色启用上下文。
     */
    data class MultiRoleEnableContext(
        val language: String,
        val position: String,
    )

    /**
     * A preview whose generation no longer equals generation2 has been superseded by a newer one,
     * so its end must not resume playback or end the session.
     */
    private fun finishSingleVoicePreview(generation: Long) {
        if (generation != generation2) return

        val shouldResume = isAutoPlayPending
        // The locator saved before the preview is preferred; otherwise the current utterance or
        // the saved TTS progress is used, and resume is skipped when neither exists.
        val locator = lastLocator ?: resolvePlaybackLocator()?.first

        // The session is marked inactive before any resume, and the resume runs in a new job that
        // replaces playbackJob.
        setSessionActive(false)
        ReaderLogger.info("TtsViewModel", "Single voice preview ended: resume=$shouldResume, locator=${locator != null}")

        if (shouldResume && locator != null) {
            playbackJob = scope.launch {
                startPlaybackAt(locator, playImmediately = true)
            }
        } else if (shouldResume) {
            ReaderLogger.warn("TtsViewModel", "Single voice preview cannot resume: no TTS locator")
        }
    }

    private fun initAndroidTtsVoiceList(set: Set<Voice>) {
        ReaderLogger.debug("TtsViewModel", "system TTS voices count=${set.size}")
        // Duplicate voice names are only logged; every voice is still listed.
        val androidTtsVoiceDuplicateGroups = set
            .groupBy { it.name }
            .filterValues { voices -> voices.size > 1 }
        if (androidTtsVoiceDuplicateGroups.isNotEmpty()) {
            ReaderLogger.warn(
                "TtsViewModel",
                "initAndroidTtsVoiceList duplicated system voice names: ${
                    androidTtsVoiceDuplicateGroups.mapValues { (_, voices) ->
                        voices.map { it.locale.toLanguageTag() }
                    }
                }"
            )
        }
        val newVoiceItems = mutableListOf<VoiceItem>()
        val androidTtsVoices = set
            .groupBy { it.locale.language }
        // The current book locale wins; with no book locale, one is chosen from the languages of
        // the installed voices.
        val fallbackTtsLocaleLanguage =
            localeFlow.value?.language ?: androidTtsVoices.keys.map { Locale(it) }.chooseLocale().language
        val fallbackTtsLanguagePriorityByLanguage = languagePriorityExcept(fallbackTtsLocaleLanguage)
        // Groups are ordered by whether they match the fallback language (0 before 1), then by the
        // table from languagePriorityExcept (missing languages last), then alphabetically by
        // language code.
        androidTtsVoices
            .entries
            .sortedWith(
                compareBy<Map.Entry<String, List<Voice>>>(
                    { languagePriority(fallbackTtsLocaleLanguage, it) },
                    { localePriority(fallbackTtsLanguagePriorityByLanguage, it) },
                    { languageSortKey(it) },
                )
            )
            .forEach { entry ->
                val language = entry.key
                val voices = entry.value
                // Each language group starts with a label item and is followed by its voices, so
                // the flat list reads as sections.
                newVoiceItems.add(
                    VoiceItem.LangLabelItem(
                        locale = Locale(language),
                    )
                )
                voices.forEach { androidTtsVoice ->
                    newVoiceItems.add(
                        VoiceItem.LocalVoiceItem(
                            voice = androidTtsVoice,
                            isOnline = AndroidTtsEngine.f(androidTtsVoice, set),
                        )
                    )
                }
            }
        // The filter is shown only when the system reports at least one voice.
        filterVisibleState.value = set.isNotEmpty()
        // The local voice tab is always shown, and it is selected unless the other voice tab is
        // already selected.
        localVoiceButtonState.value =
            localVoiceButtonState.value.copy(isVisible = true, isSelected = !otherVoiceButtonState.value.isSelected())
        voiceItems.value = newVoiceItems
    }

    private fun filterPreferredVoices(allVoice: List<VoiceItem>): List<VoiceItem> {
        val fallbackPreferredLocale = allVoice.collectLocales().chooseLocale()
        // 优先：筛选 locale 与首选 locale 匹配的 item
        val priorityVoices = allVoice
            .filter {
                when (it) {
                    is VoiceItem.BaseVoiceItem ->
                        LocaleMatcher.matchesLocale(it.locale, fallbackPreferredLocale)

                    else -> false
                }
            }
        // At most 6 items are returned. Example: 4 items matching the chosen locale are topped up
        // with at most 2 en-US items.
        val priorityVoiceItems = priorityVoices.take(6)
        // Six matching items fill the list, so no en-US items are added.
        if (priorityVoiceItems.size >= 6) return priorityVoiceItems

        // 补充：筛选 locale 为美国英语的 item
        val usEnglishVoices = allVoice.filter {
            when (it) {
                is VoiceItem.BaseVoiceItem ->
                    it.locale.language.equals("en", ignoreCase = true) && it.locale.country.equals("US", ignoreCase = true)

                else -> false
            }
        }.take(6 - priorityVoiceItems.size)
        return priorityVoiceItems + usEnglishVoices
    }

    private fun resolvePlaybackLocator(): Pair<Locator, String>? {
        val navigator = getActiveNavigator()
        val currentUtteranceLocator =
            navigator?.location?.value?.b()
        val savedLastTtsProgressLocator =
            currentLocatorState.value
        // The navigator's current utterance takes precedence over the saved TTS progress; the
        // string in the pair records which source was used.
        val resolvedLocatorWithSource = currentUtteranceLocator
            ?.let { locator -> locator to "currentUtterance" }
            ?: savedLastTtsProgressLocator?.let { locator -> locator to "savedLastTtsProgressLocator" }
        val source =
            resolvedLocatorWithSource?.second
        val currentUtterance =
            currentUtteranceLocator?.toJSON()
        val suspendProgress =
            savedLastTtsProgressLocator?.toJSON()
        val resolved =
            resolvedLocatorWithSource?.first
                ?.toJSON()
        ReaderLogger.debug(
            "TtsViewModel",
            "PLAY_RESOLVE current_tts_utterance source=$source, currentUtterance=$currentUtterance, saved=$suspendProgress, resolved=$resolved"
        )
        return resolvedLocatorWithSource
    }

    /**
     * 按播放模式选择 TTS 引擎并创建原生 TTS navigator。
     *
     * 离线引擎不可用时返回 null；创建失败时发送错误事件并返回 null。
     */
    private suspend fun generateNativeTtsNavigator(
        initLocator: Locator,
        ttsPlaybackMode: TtsPlaybackMode,
    ): j_2<*, AndroidTtsPreferences, *, *>? {
        ReaderLogger.debug("TtsViewModel", "generateNativeTtsNavigator initLocator:${initLocator}")

        // Title and cover are read separately from the same reader state, and either may be null
        // if dependencies or state are missing.
        val bookTitle = Reader.analytics.getDependencies()?.getBookRepository()?.observeReaderState()?.value?.title
        val bookCover = Reader.analytics.getDependencies()?.getBookRepository()?.observeReaderState()?.value?.bookCover
        // The cover string is treated as a local file path.
        val bookCoverUri = bookCover?.let { Uri.fromFile(File(it)) }

        // OFFLINE yields null when no offline factory exists, and a null engine aborts with null
        // and no error event.
        val ttsNavigatorFactory = when(ttsPlaybackMode){
            TtsPlaybackMode.OFFLINE -> offlineNavigatorFactory?.l()
            // Both remote modes share one factory.
            TtsPlaybackMode.REMOTE_LEGACY, TtsPlaybackMode.REMOTE_CHUNK -> remoteNavigatorFactory.l()
            TtsPlaybackMode.SYSTEM -> navigatorFactory.l()
        } ?: return null
        val navigatorFactory =
            NativeTtsNavigatorFactory(
                context = BaseApp.getInstance(),
                publication = publication,
                ttsEngine = ttsNavigatorFactory,
                metadata = org.readium.navigator.media.common.k_2(
                    title = bookTitle,
                    cover = bookCoverUri,
                ),
                onlineBookSource = nativeOnlineSource,
            )

        return when (val result =
            navigatorFactory.createNavigator(
                listener = this,
                initialLocator = initLocator,
                preferences = getPreferencesViewModel().d()
                    .value
                    .getPreferences() as org.readium.navigator.media.tts.c_2.d_2,
            )
        ) {
            is org.readium.r2.shared.util.p_2.c_2 -> result.e()

            is org.readium.r2.shared.util.p_2.b_2 -> {
                ReaderLogger.error("TtsViewModel", "generateNativeTtsNavigator failed: ${result.e().message}")
                // A failed navigator creation is reported once through eventChannel, and callers
                // receive only null.
                eventChannel.send(Event.OnError(TtsError.TtsNavigatorFactoryError(result.e())))
                null
            }
        }
    }

    companion object {
        private fun createUploadPreparationUseCase(): UploadPreparationUseCase? {
            val bookRepository = Reader.analytics.getDependencies()?.getBookRepository()
                ?: return null
            // Without a book repository there is no upload preparation, and callers must handle
            // null.
            return UploadPreparationUseCase(bookRepository = bookRepository)
        }

        private fun createVoicePreviewPlayer(viewModel: TtsViewModel): UrlPreviewPlaybackController {
            return UrlPreviewPlaybackController(
                context = BaseApp.getInstance(),
                scope = viewModel.scope,
                buildingLocked = { isNotBuffering },
            )
        }

        private fun <K : Comparable<K>> entrySortKey(it: Map.Entry<K, *>): K = it.key

        private fun localePriority(languagePriorityByLanguage: Map<String, Int>, it: Map.Entry<String, List<Voice>>) =
            languagePriorityByLanguage[it.key] ?: Int.MAX_VALUE

        private fun languageSortKey(it: Map.Entry<String, List<Voice>>) = it.key ?: ""

        private fun languagePriority(
            fallbackTtsLocaleLanguage: String,
            it: Map.Entry<String, List<Voice>>
        ) = when {
            // Matching ignores case, so "EN" and "en" both rank first.
            it.key.equals(fallbackTtsLocaleLanguage, ignoreCase = true) -> 0
            else -> 1
        }

        private fun stopPlayback(viewModel: TtsViewModel) {
            viewModel.resetSelectionStates()
        }

        private val isNotBuffering
            get() = ReaderRepository.backgroundMusicStore.settingsState.value.selection !is
                    BackgroundMusicSelection.ExternalSelection

        private fun TtsViewModel.handleNextChapterReady(
            locator: Locator,
        ) {
            // trySend does not suspend, so if locatorChannel cannot take the locator it is
            // dropped.
            locatorChannel.trySend(locator)
        }

        private fun handleNextChapterError(
            viewModel: TtsViewModel,
            locator: Locator,
        ) {
            // After a next-chapter error, playback restarts at the given locator with autoPlay on.
            viewModel.launchPlayback(locator, autoPlay = true)
        }
    }
}
