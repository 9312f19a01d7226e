/*
 * Wraps a Preferences flow as a Boolean flow. Each collect call subscribes upstream once and
 * passes every snapshot through a new EmotionEnhancementCollector.
 */
package com.solviria.app.reader.preference

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class EmotionEnhancementFlow(
    private val upstream: Flow<Preferences>
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(EmotionEnhancementCollector(collector))
    }
}
