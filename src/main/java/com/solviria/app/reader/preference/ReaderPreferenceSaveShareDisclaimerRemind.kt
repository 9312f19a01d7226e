/*
 * Stores dontRemind under shareDisclaimerRemind, so true there means do not remind.
 */
package com.solviria.app.reader.preference

import androidx.datastore.preferences.core.MutablePreferences

internal fun saveShareDisclaimerRemind(preferences: MutablePreferences, dontRemind: Boolean) {
    preferences[shareDisclaimerRemind] = dontRemind
}
