/*
 * Removes the stored listening time value from a preferences edit.
 */
package com.solviria.app.reader.preference

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun MutablePreferences.clearListeningTime() {
    remove(listeningTime)
}
