/*
 * Sets a Boolean preference to the error bar's close state, using whichever key the caller passes
 * in.
 */
package com.solviria.app.reader.preference

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences

private class SaveErrorBarCloseStateEdit(
    private val key: Preferences.Key<Boolean>,
    private val close: Boolean,
) {
    suspend operator fun invoke(preferences: MutablePreferences) {
        preferences[key] = close
    }
}
