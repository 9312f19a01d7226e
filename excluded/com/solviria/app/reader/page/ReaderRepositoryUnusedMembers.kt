// Unused members of another version moved out of pending/com/solviria/app/reader/page/ReaderRepository.kt: they read
// createSettingsCache, getTtsSettingsSource, getVoiceTagsCache, AppViewModel, NativeBookRegistry and Reader's
// voice-id/speech-rate providers (the older remote TTS engine API), none of which exists; nothing read these values.

    /**
     * The settings cache is built on first access only, and then at most once.
     */
    private val fontLoader: Lazy<Unit> = lazy {
        createSettingsCache()
    }

    /**
     * Starts from the tag cache stored in ReaderPreference, so voiceTags has a value before any
     * network load.
     */
    private val voiceTagsCache = MutableStateFlow(ReaderPreference.getVoiceTagsCache())
    private val fontsState = MutableStateFlow(getTtsSettingsSource().getFonts()).asStateFlow()

    private val engineViewModel = AppViewModel(app)
    private val _fonts1: StateFlow<List<ReaderFont>> = MutableStateFlow(getTtsSettingsSource().fonts).asStateFlow()
    private val fonts1: StateFlow<List<ReaderFont>> = fonts2

    private fun getRemoteTtsVoiceId(): String {
        return run { Reader.getVoiceIdProvider()() }
    }

    private fun getRemoteTtsSpeechRate(): Int {
        return run { Reader.getSpeechRateProvider()() }
    }

        val bookKey = NativeBookRegistry.getInstance().keyFor(resolvedBookId)
