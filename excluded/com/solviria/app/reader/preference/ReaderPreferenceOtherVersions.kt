// Other-version members moved out of pending/com/solviria/app/reader/preference/ReaderPreference.kt; nothing calls them:
// - resolveLegacyRecentVoices rewrote "QuickStart" recent voices (QuickStartVoiceOption, QuickStartRecentVoicesKey,
//   Json.decodeIfNeeded exist nowhere); setVoiceMap does this job on the voice preference store.

    /**
     * 按播放音色 id 将旧的最近音色记录改写为对应的音色引用。
     */
    internal suspend fun resolveLegacyRecentVoices(referencesByPlaybackId: Map<String, VoicePreferenceReference>) {
        // An empty map can rewrite nothing, so the function returns before taking the lock or
        // opening an edit.
        if (referencesByPlaybackId.isEmpty()) return
        // The lock keeps this read-modify-write from interleaving with other code that holds the
        // same voice preference lock.
        voicePreferenceLock.withLock {
            BaseApp.getInstance().readerPreference.edit { preferences ->
                val key = preferences[QuickStartRecentVoicesKey]
                // The current key's list is used unless it decodes empty, in which case the legacy
                // key's list is read instead.
                val items = if (json.decodeIfNeeded(key, "QuickStart recent voices").isEmpty()) {
                    json.decodeIfNeeded(
                        preferences[LegacyQuickStartRecentVoicesKey],
                        "legacy QuickStart recent voices"
                    )
                } else {
                    json.decodeIfNeeded(key, "QuickStart recent voices")
                }
                if (items.isEmpty()) return@edit
                // When no item's playback id has a reference, the edit writes nothing and the
                // stored value stays as it was.
                if (items.none { it.rawPlaybackVoiceId in referencesByPlaybackId }) return@edit
                // The result is always written under the current key, so a list read from the
                // legacy key ends up stored there.
                preferences[QuickStartRecentVoicesKey] =
                    json.encodeToString<List<QuickStartVoiceOption>>(
                        items.mapNotNull { item ->
                            val reference = referencesByPlaybackId[item.rawPlaybackVoiceId]
                            // Items without a reference are kept unchanged. A matched item takes
                            // the reference's local voice id and strategy, and it is dropped when
                            // that id comes out empty.
                            if (reference == null) item else item.copy(
                                voiceId = reference.toLocalVoiceId(),
                                strategyId = reference.strategyId
                            ).takeIf { it.voiceId.isNotEmpty() }
                        }
                    )
            }
        }
    }
