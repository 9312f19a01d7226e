package com.solviria.app.reader.preference

import kotlinx.coroutines.flow.StateFlow
import org.readium.r2.navigator.preferences.Configurable

/**
 * The stored navigator preferences [P] of one reader kind: [preferences] always holds the current
 * value, and [setPreferences] stores a new one (the flow then follows).
 */
class PreferencesManager<P : Configurable.Preferences<P>>(
    val preferences: StateFlow<P>,
    private val storePreferences: suspend (P) -> Unit,
) {
    fun getPreferencesFlow(): StateFlow<P> = preferences

    suspend fun setPreferences(preferences: P) = storePreferences(preferences)
}
