/*
 * Sets guideShownKey to true in the given MutablePreferences, overwriting any earlier value for
 * that key.
 */
package com.solviria.app.reader.widget.voice

import androidx.datastore.preferences.core.MutablePreferences
import com.solviria.app.reader.tts.offline.guideShownKey

class GuideShownWriter {
    suspend operator fun invoke(preferences: MutablePreferences) {
        preferences[guideShownKey] = true
    }
}
