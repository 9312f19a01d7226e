/*
 * Turns each preferences snapshot into the chapter-title flag and forwards it downstream, emitting
 * true when the key has never been stored.
 */
package com.solviria.app.reader.preference

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class ChapterTitleEnabledFlowCollector<T>(
    private val collector: FlowCollector<Boolean>
) : FlowCollector<T> {

    override suspend fun emit(value: T) {
        val preferences = value as Preferences
        collector.emit(preferences[showChapterTitleEnabled] ?: true)
    }
}
