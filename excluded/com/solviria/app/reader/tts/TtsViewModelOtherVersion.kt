// Excluded from the build: members of TtsViewModel from another version of the reader (its
// OnlineResult, AppReaderBridge, OptimizationProgressBottomBarMetaData, Cfi and navigator.isPrepared
// exist nowhere in the tree); nothing calls them. Cut from pending/com/solviria/app/reader/tts/TtsViewModel.kt.
    suspend fun handlePlayClick() {

    }

    fun onContentTap() {
        scope.launch {

        }
    }

    /**
     * Any navigator that is not a TtsNavigator yields Skipped. An already prepared one only
     * refreshes state; otherwise prepare() is called first.
     */
    suspend fun prepareTtsNavigatorIfNeeded(): OnlineResult<*> {
        val nav = when (navigator) {
            is TtsNavigator<*, *, *, *, *> -> navigator as TtsNavigator<AndroidTtsSettings, AndroidTtsPreferences, AndroidTtsPreferencesEditor, *, AndroidTtsEngine.Voice>
            else -> return OnlineResult.Success(AndroidTtsSettings.Skipped)
        }
        if (nav.isPrepared.value) {
            return tryUpdateState(false)
        }
        nav.prepare()
        // withTimeoutOrNull yields null once TTS_PREPARE_TIMEOUT_MS passes, and the elvis turns
        // that null into false.
        val prepareResult = withTimeoutOrNull(TTS_PREPARE_TIMEOUT_MS) {

            true
        } ?: run {


            false
        }

        if (prepareResult) {

            return tryUpdateState(true)
        }
        return tryUpdateState(false)

    }

    /**
     * After content loads, the state refresh runs on scope so highlights can be enabled once TTS
     * is ready.
     */
    override fun onLoadSuccess() {
        scope.launch { tryUpdateState(false) }
    }

    override fun onLoadFailed(error: String?) {
        println("[TTS_FLOW] readium onError=$error")
    }

    suspend fun updateExportGuideModalUiState(show: Boolean) {

    }

    /**
     * Highlights are enabled only when the language check passes and the navigator reports
     * prepared; otherwise only a log line is written. The result is always Success.
     */
    private suspend fun tryUpdateState(clearWarning: Boolean): OnlineResult<Unit> {

        val isSupported = isTtsLanguageAvailable(context, navigator.voices, publication)
        if (isSupported) {
            if(navigator.isPrepared.value == true){
                logProgressBottomBar { "TTS是ready，尝试启用高亮" }
                navigator.enableHighlights()

            }

        } else {
            logProgressBottomBar { "TTS是notReady" }

        }
        return OnlineResult.Success(Unit)
    }

    suspend fun ensureVoicesInitialized() {
        try {
            getInstalledVoices()
        } catch (e: Exception) {

        }
    }

    /**
     * True only when some candidate language, with its region removed, is among the device locales
     * and is spoken by at least one voice. An empty voice set returns false at once.
     */
    private fun isTtsLanguageAvailable(context: Context, voices: Set<AndroidTtsEngine.Voice>, publication: Publication, ): Boolean {
        if (voices.isEmpty()) {
            return false
        }
        // Device locale tags are split on commas and stripped of region, so "en-US,fr-FR" gives
        // {en, fr}. If reading them throws, the set is empty and the check fails.
        val supported = runCatching { context.resources.configuration.locales.toLanguageTags().split(",").toTypedArray() }.getOrDefault(emptyArray())
            .map { Language(it).removeRegion() }
            .toSet()
        val bookPrimary = publication.metadata.languages.firstOrNull()
            ?.let { Language(it).removeRegion() }

        // A linked set keeps insertion order and drops duplicates. It holds the publication
        // language, or the default locale when that is null, then the first metadata language, so
        // en-GB and en collapse to the single candidate en.
        val candidates = linkedSetOf<Language>().apply {
            add((publication.metadata.language ?: Language(Locale.getDefault())).removeRegion())
            bookPrimary?.let { add(it) }
        }
        return candidates.any { candidate ->
            candidate in supported && voices.any { voice ->
                voice.language.removeRegion() == candidate
            }
        }
    }

    /**
     * Any exception while building the Cfi signature is caught and gives null instead of
     * propagating.
     */
    fun fetchReadableTextSignature(startPosition: List<Int>): String? {
        val cfiSignature = runCatching {
            Cfi(startPosition)
                .reverse()
                .withoutCharOffset(true)
                .toString()
        }.getOrNull()
        return cfiSignature
    }

    fun calculateProgressionByFetchContentTextParser(currentLocator: Locator): Double {
        // A locator without a CFI counts as progression 0.0.
        val cfi = currentLocator.cfi ?: return 0.0
        // Every "/4/" step is replaced with "/", so "/6/4/2" becomes "/6/2"; both forms go to
        // calculateProgression.
        val cfiReverse = cfi.replace("/4/", "/")
        val progression = calculateProgression(cfi, cfiReverse)
        // Only non-negative results are logged, but a negative value is still returned.
        if (progression >= 0.0) println("[TTS_Progress] [Locator] $cfi 选择稳健CFI进度计算器, 进度 =$progression")
        return progression
    }

    override fun onSettingsChanged(metadata: OptimizationProgressBottomBarMetaData) {
        scope.launch {
            logProgressBottomBar { "已修改, 更新优化文件到数据库" }

        }
    }

    private fun attachBridgeListener(bridge: AppReaderBridge) {
        bridge.setSettingsListener(this)
    }

    fun rememberStateMachine() {
        val networkFlow = bridge.onlineFlow.value
        val activeVoices = navigator.voices.map { availableVoices ->
            availableVoices.filter(it.language::equalsLanguage)
        }
        when {
                activeVoices.isEmpty() -> Loading(TtsInitializeProgress.NoAvailableVoices)
        }
    }

    fun viewModelFactory2(){

    }

    private suspend fun go(){
        var attempt = 1
        while (attempt <= (if (increasePreparePreset?.preferRetryWithoutManualVoice != false) 2 else 1) || !isOnline) {
            try {

                break
            } catch (e: Exception) {
                if (attempt >= increasePreparePreset?.retryAttempts!!) {
                    throw e
                }
                attempt++
            }
        }
    }

    private fun enableHighlightForPageTurn() {
        // Passes 10 remaining attempts, HIGHLIGHT_ENABLE_DELAY_MS as the delay and page_turn as
        // the source tag.
        enableHighlightAfterNavigatorReady(
            remainingAttempts = 10,
            delayMs = HIGHLIGHT_ENABLE_DELAY_MS,
            source = "page_turn"
        )
    }
    val increasePreparePreset : PlaybackPreparePreset? = null

// Cut from TtsViewModel: selectedVoiceFlow of another version (VoiceItem.Cloud/Offline/None and a
// multi-role 'selectedVoice' exist nowhere); the class now reads its selectedVoice state.
    private val selectedVoiceFlow = combine(
        voicePlanFlow,
        offlineModelState,
        offlineDownloadFlow,
        offlineVoicesState
    ) { selectedVoice, multiRole, offlineModelState, offlineVoice ->
        if (multiRole.selectedVoice.id == VoiceItem.Cloud.ONLINE_VOICE_ID) {
            // Lambda parameters are positional: multiRole holds offlineModelState's value and
            // offlineModelState holds offlineDownloadFlow's value. The online and offline sentinel
            // ids are checked before the plan voice's own id.
            return@combine VoiceItem.Cloud
        } else if (multiRole.selectedVoice.id == VoiceItem.Offline.OFFLINE_VOICE_ID) {
            // The offline item snapshots the download state's source, compatibility, model,
            // request and status together with the offline voice list.
            return@combine VoiceItem.Offline(
                source = offlineModelState.source,
                compatibility = offlineModelState.compatibility,
                model = offlineModelState.currentModel,
                request = offlineModelState.currentRequest,
                status = offlineModelState.status,
                availableVoices = offlineVoice
            )
        } else if (selectedVoice.id.isNullOrBlank()) {
            // A null or blank plan voice id means no voice is selected; None is also the value
            // stateIn holds before the first emission.
            return@combine VoiceItem.None
        } else {
            // A missing voice id becomes an empty string, which has no separator and so resolves
            // to English.
            val localVoiceId = multiRole.selectedVoice.id ?: ""
            val splitIndex = localVoiceId.indexOf('-')
            // The locale is the text before the first '-', so "fr-x" gives fr. With no '-' or a
            // leading one, the text before the first '_' is tried, so "de_x" gives de; otherwise
            // English is used.
            val localVoiceLocale = when {
                splitIndex > 0 -> Locale.forLanguageTag(localVoiceId.substring(0, splitIndex))
                // Keep compatibility with legacy voice ids encoded as underscore.
                // Only treat `_` as locale separator when the prefix is a valid BCP47 locale tag.
                else -> localVoiceId.indexOf('_').let { legacySplitIndex ->
                    if (legacySplitIndex > 0) {
                        val candidate = localVoiceId.substring(0, legacySplitIndex)
                        runCatching { Locale.forLanguageTag(candidate) }.getOrNull() ?: Locale.ENGLISH
                    } else {
                        Locale.ENGLISH
                    }
                }
            }
            // Pairs the plan's voice with the locale parsed from the second flow's voice id.
            return@combine VoiceItem.LocalVoiceItem(
                voice = selectedVoice,
                locale = localVoiceLocale
            )
        }
    }.stateIn(
        scope,
        SharingStarted.Eagerly,
        VoiceItem.None,
    )
