/*
 * Writes the dontRemind value, as given, under the aiLayoutRemind key in a preferences edit.
 */
package com.solviria.app.reader.preference

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.saveAiLayoutRemind(dontRemind: Boolean) {
    set(aiLayoutRemind, dontRemind)
}
