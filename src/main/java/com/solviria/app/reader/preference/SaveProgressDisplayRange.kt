/*
 * Stores the range number under progressDisplayRange unchanged, with no range check on the value.
 */
package com.solviria.app.reader.preference

import androidx.datastore.preferences.core.MutablePreferences

internal fun saveProgressDisplayRange(preferences: MutablePreferences, range: Int) {
    preferences[progressDisplayRange] = range
}
