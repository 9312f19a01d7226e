/*
 * Forwards each preferences snapshot downstream as its progress-info format integer, emitting 1
 * when the key has never been stored.
 */
package com.solviria.app.reader.preference

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class ProgressInfoFormatFlowCollector<T>(
    private val collector: FlowCollector<Int>
) : FlowCollector<T> {

    override suspend fun emit(value: T) {
        val preferences = value as Preferences
        collector.emit(preferences[progressInfoFormat] ?: 1)
    }
}
