// Other-version members moved out of pending/com/solviria/app/reader/preference/ReaderPreference.kt; nothing calls them:
// - loadNativeStyleInto wrote the native style into app.header.config.LinkColorProvider (the header config, whose
//   backButtonVisible setter is private and which has no setLineSpacingExtra); the native reader's style lives in
//   nativ's ReaderStyleConfig.
// - resolveLegacyRecentVoices rewrote "QuickStart" recent voices (QuickStartVoiceOption, QuickStartRecentVoicesKey,
//   Json.decodeIfNeeded exist nowhere); setVoiceMap does this job on the voice preference store.

    suspend fun loadNativeStyleInto(
        config: LinkColorProvider,
        nativeFontPath: String? = null,
    ) {
        val preferences = loadLegacyPreferencesManager().preferences.value
        val fontSize = preferences.fontSize
        val normalizedFontSize = fontSize ?: 1.0
        cachedDouble = normalizedFontSize
        // Missing legacy values fall back to fixed defaults, for example lineHeight 1.5 and
        // pageMarginPercent 0.0. Justify is on only for TextAlign.JUSTIFY, and a null scroll
        // counts as off.
        val nativeStyle = ReaderSettingsMapper.toNativeStyle(
            settings = LegacyReaderSettings(
                fontName = preferences.fontFamily?.name,
                fontSizeFactor = fontSize ?: 1.0,
                letterSpacing = preferences.letterSpacing ?: 1.0,
                lineHeightFactor = preferences.lineHeight ?: 1.5,
                paragraphSpacingFactor = preferences.paragraphSpacing ?: 1.0,
                pageMarginFactor = preferences.pageMargins ?: 0.0,
                textJustified = preferences.textAlign == TextAlign.JUSTIFY,
                scroll = preferences.scroll == true,
            ),
        )
        config.iconSize = nativeStyle.textSizeSp
        config.setLineSpacingExtra(nativeStyle.lineSpacingExtra)
        config.textSize = nativeStyle.paragraphSpacingDp
        config.elevation = nativeStyle.letterSpacingPx
        config.paddingEnd = nativeStyle.horizontalPaddingDp
        config.paddingTop = nativeStyle.horizontalPaddingDp
        config.backButtonVisible = nativeStyle.textFullJustify
        config.spacing = nativeStyle.pageAnimation
        // One snapshot is read, so the one-hand, font and animation values all come from the same
        // stored state.
        val snapshot = BaseApp.getInstance().readerPreference.data.first()
        val oneHandedMode = snapshot[nativeOneHandedMode]
        // Each override is applied only when its key is stored; otherwise the config keeps the
        // mapped value or its current one.
        if (oneHandedMode != null) {
            config.visible = oneHandedMode
        }
        // An explicitly passed font path takes precedence over the stored one.
        val storedNativeFontPath = nativeFontPath ?: snapshot[nativeTextFont]
        if (storedNativeFontPath != null) {
            config.titleText = storedNativeFontPath
        }
        // A stored page animation overrides the mapper's pageAnimation set above, because the
        // later setSpacing call wins.
        val nativeAnimationMode = snapshot[nativePageAnim]
        if (nativeAnimationMode != null) {
            config.spacing = nativeAnimationMode.toInt()
        }
    }

    /**
     * 按播放音色 id 将旧的最近音色记录改写为对应的音色引用。
     */
    internal suspend fun resolveLegacyRecentVoices(referencesByPlaybackId: Map<String, VoicePreferenceReference>) {
        // An empty map returns before taking the lock, so nothing is read or written.
        if (referencesByPlaybackId.isEmpty()) return
        // Holding voicePreferenceLock keeps this rewrite from interleaving with other
        // voice-preference edits that use the same Mutex.
        voicePreferenceLock.withLock {
            BaseApp.getInstance().readerPreference.edit { preferences ->
                val key = preferences[QuickStartRecentVoicesKey]
                // The legacy key is read only when the current key decodes to an empty list. The
                // result is always written to the current key, and the legacy entry is left in
                // place.
                val items = if (json.decodeIfNeeded(key, "QuickStart recent voices").isEmpty()) {
                    json.decodeIfNeeded(
                        preferences[LegacyQuickStartRecentVoicesKey],
                        "legacy QuickStart recent voices"
                    )
                } else {
                    json.decodeIfNeeded(key, "QuickStart recent voices")
                }
                // If no stored item has a matching playback id, nothing is written back.
                if (items.isEmpty()) return@edit
                if (items.none { it.rawPlaybackVoiceId in referencesByPlaybackId }) return@edit
                preferences[QuickStartRecentVoicesKey] =
                    json.encodeToString<List<QuickStartVoiceOption>>(
                        items.mapNotNull { item ->
                            val reference = referencesByPlaybackId[item.rawPlaybackVoiceId]
                            // Unmatched items are kept unchanged and in their original order. A
                            // matched item is dropped when its new local voice id is empty.
                            if (reference == null) item else item.copy(
                                voiceId = reference.toLocalVoiceId(),
                                strategyId = reference.strategyId
                            ).takeIf { it.voiceId.isNotEmpty() }
                        }
                    )
            }
        }
    }
