/*
 * Stores the remote voice list JSON string in preferences as given.
 */
package com.solviria.app.reader.preference

import androidx.datastore.preferences.core.MutablePreferences

internal fun setRemoteVoiceList(preferences: MutablePreferences, json: String) {
    preferences[remoteVoiceList] = json
}
