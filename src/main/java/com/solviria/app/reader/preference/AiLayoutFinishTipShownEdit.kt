/*
 * Stores a Boolean shown flag in a preferences edit, under whichever key the caller supplies.
 */
package com.solviria.app.reader.preference

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences

internal fun MutablePreferences.saveAiLayoutFinishTipShown(
    key: Preferences.Key<Boolean>,
    shown: Boolean,
) {
    set(key, shown)
}
