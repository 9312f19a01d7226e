/*
 * Stores dontRemind directly under convertRemind, with no inversion of the Boolean.
 */
package com.solviria.app.reader.preference

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun MutablePreferences.saveConvertRemind(dontRemind: Boolean) {
    this[convertRemind] = dontRemind
}
