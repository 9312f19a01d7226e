/*
 * Reads emotionEnhancementEnabled from each Preferences snapshot and emits it downstream, emitting
 * false when the key has no stored value.
 */
package com.solviria.app.reader.preference

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class EmotionEnhancementCollector(
    private val downstream: FlowCollector<Boolean>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(value[emotionEnhancementEnabled] ?: false)
    }
}
