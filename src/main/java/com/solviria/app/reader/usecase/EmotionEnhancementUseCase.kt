/*
 * Computes the availability and toggle state of the emotion-enhancement switch in the reader's
 * more menu. It combines the stored enable preference with a stream saying whether the current
 * book is a novel, and runs a gate on each pair of values. PDF books and a missing entitlement
 * hide the switch. An unsupported language or a non-novel book disables it. Otherwise it is
 * enabled and mirrors the preference. Novel status comes from an optional online provider, falling
 * back to the book-state repository keyed by bookId.
 */
package com.solviria.app.reader.usecase

import app.log.ReaderLogger
import com.solviria.app.core.model.Result
import com.solviria.app.reader.data.bookstate.repository.ReaderBookStateRepository
import com.solviria.app.reader.data.multirole.repository.MultiRoleRepository
import com.solviria.app.reader.preference.ReaderPreference
import com.solviria.app.reader.utils.ReaderLanguageResolver
import feature.emotion.EmotionEnhancementState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

class EmotionEnhancementUseCase(
    private val scope: CoroutineScope,
    private val bookId: String?,
    private val readerBookStateRepositoryProvider: () -> ReaderBookStateRepository?,
    private val multiRoleRepositoryProvider: () -> MultiRoleRepository?,
    private val isMultiEmotionTtsValidProvider: suspend () -> Result<Boolean>,
    private val currentLanguageProvider: () -> String?,
    private val isPdfBookProvider: () -> Boolean,
    private val onlineNovelStateProvider: (() -> Flow<Boolean?>?)? = null,
    private val emotionEnhancementEnabledFlow: Flow<Boolean> = ReaderPreference.getEmotionEnhancementEnabled(),
) {
    init {
        ReaderLogger.info(TAG, "init: bookId=$bookId")
    }

    /**
     * Combine emits only after both inputs have emitted once, then recomputes whenever either
     * changes. Each recomputation repeats the entitlement and language-config calls.
     * WhileSubscribed(5000) keeps the upstream alive for five seconds after the last collector
     * leaves. Until the first result, collectors see Undetermined.
     */
    val moreMenuEmotionEnhancementUiStateFlow: StateFlow<EmotionEnhancementState> = combine(
        emotionEnhancementEnabledFlow,
        observeNovelState()
    ) { enabled, isNovel ->
        val uiState = createMoreMenuEmotionEnhancementUiState(
            isEmotionEnhancementEnabled = enabled,
            isNovel = isNovel
        )
        ReaderLogger.info(
            TAG,
            "uiState computed: enabled=$enabled, isNovel=$isNovel, uiState=$uiState"
        )
        uiState
    }.stateIn(
        scope = scope,
        started = SharingStarted.WhileSubscribed(5000L),
        initialValue = EmotionEnhancementState.Undetermined
    )

    /**
     * 观察当前书籍是否为小说。
     * 优先使用在线小说状态提供者返回的 Flow，为空时回退到本地书籍状态。
     */
    fun observeNovelState(): Flow<Boolean?> {
        // The provider is invoked inside the flow builder, so it is read again on every collection
        // rather than once at construction. A null flow from it falls back to the local book
        // state.
        onlineNovelStateProvider?.let { provider ->
            return flow {
                val onlineIsNovel = provider()
                if (onlineIsNovel != null) {
                    emitAll(onlineIsNovel)
                } else {
                    emitAll(observeBookNovelState())
                }
            }
        }

        return observeBookNovelState()
    }

    private fun observeBookNovelState(): Flow<Boolean?> {
        val id = bookId
        // A null or blank id yields a single null emission. The UI gate treats that as "not a
        // novel", giving Disabled.
        if (id.isNullOrBlank()) {
            ReaderLogger.warn(TAG, "observeBookNovelState: bookId is null or blank")
            return flowOf(null)
        }
        // The provider is read each time this method is called, so a repository that becomes
        // available later is picked up on the next collection.
        val repository = readerBookStateRepositoryProvider()
        if (repository == null) {
            ReaderLogger.warn(TAG, "observeBookNovelState: repository is null, bookId=$bookId")
            return flowOf(null)
        }
        ReaderLogger.info(TAG, "observeBookNovelState: start observe, bookId=$bookId")
        return repository
            .observeBookState(id)
            .map { bookState ->
                val isNovel = bookState?.isNovel
                ReaderLogger.info(TAG, "observeBookNovelState: bookId=$bookId, isNovel=$isNovel")
                isNovel
            }
    }

    /**
     * 构建更多菜单情绪增强开关的最终 UI 状态。
     *
     * @param isEmotionEnhancementEnabled 当前本地开关是否开启。
     * @param isNovel 当前书籍是否为小说，null 表示未知。
     * @return 最终带可用性和开关状态的 UI 状态。
     */
    suspend fun createMoreMenuEmotionEnhancementUiState(
        isEmotionEnhancementEnabled: Boolean,
        isNovel: Boolean?,
    ): EmotionEnhancementState {
        // The PDF check runs first, so PDF books never trigger the entitlement or config requests.
        // Undetermined doubles as the hidden state here.
        if (isPdfBookProvider()) {
            ReaderLogger.info(TAG, "createUiState result: hidden for PDF book")
            return EmotionEnhancementState.Undetermined
        }
        // Any non-Success result counts as "no entitlement", so a failed check hides the switch
        // rather than surfacing an error.
        val entitlementValid = when (val result = isMultiEmotionTtsValidProvider()) {
            is Result.Success -> result.data
            else -> false
        }
        ReaderLogger.info(
            TAG,
            "createUiState: entitlementValid=$entitlementValid, enabled=$isEmotionEnhancementEnabled, isNovel=$isNovel"
        )
        if (!entitlementValid) {
            ReaderLogger.info(TAG, "createUiState result: hidden by invalid entitlement")
            return EmotionEnhancementState.Undetermined
        }
        val currentLanguage = currentLanguageProvider()
        // Fetched only after the entitlement passes, and again on every recomputation.
        val supportedLanguages = resolveSupportedLanguages()
        val languageSupported = ReaderLanguageResolver.isSupportedLanguage(currentLanguage, supportedLanguages)
        ReaderLogger.info(
            TAG,
            "createUiState: currentLanguage=$currentLanguage, supportedLanguages=$supportedLanguages, languageSupported=$languageSupported"
        )
        // Unknown (null) counts as not a novel. For example, enabled=true, isNovel=null and a
        // supported language give Disabled(false).
        val novelSupported = isNovel == true
        if (!languageSupported || !novelSupported) {
            ReaderLogger.info(TAG, "createUiState result: disabled by language or novel gate")
            return EmotionEnhancementState.Disabled(false)
        }
        ReaderLogger.info(TAG, "createUiState result: enabled")
        // The switch is shown and usable, with its position taken from the preference:
        // enabled=false gives Enabled(false).
        return EmotionEnhancementState.Enabled(isEmotionEnhancementEnabled)
    }

    /**
     * 拉取多角色朗读配置并返回当前支持的语言列表，用于可用性守卫的语言校验。
     */
    suspend fun resolveSupportedLanguages(): List<String> {
        val repo = multiRoleRepositoryProvider()
        if (repo == null) {
            ReaderLogger.warn(TAG, "resolveSupportedLanguages: multiRoleRepository is null")
            // A missing repository is logged and yields an empty list instead of failing the whole
            // UI computation.
            return emptyList()
        }
        return when (val result = repo.getConfig()) {
            is Result.Success -> {
                ReaderLogger.info(TAG, "resolveSupportedLanguages success: ${result.data.supportedLanguages}")
                result.data.supportedLanguages
            }
            else -> {
                ReaderLogger.warn(TAG, "resolveSupportedLanguages failed: result=$result")
                // Any non-Success config result also collapses to an empty list, which is passed
                // on to the language check unchanged.
                emptyList()
            }
        }
    }

    companion object {
        private const val TAG = "EmotionEnhancementUC"
    }
}
