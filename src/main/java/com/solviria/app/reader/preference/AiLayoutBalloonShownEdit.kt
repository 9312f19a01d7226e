/*
 * Writes the AI layout balloon shown flag into a preferences edit.
 */
package com.solviria.app.reader.preference

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.saveAiLayoutBalloonShown(shown: Boolean) {
    set(aiLayoutBalloonShown, shown)
}
