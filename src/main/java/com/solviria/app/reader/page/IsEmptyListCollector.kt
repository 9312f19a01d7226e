/*
 * Maps each emitted list to whether it is empty and passes that boolean to the wrapped collector.
 */
package com.solviria.app.reader.page

import kotlinx.coroutines.flow.FlowCollector

internal class IsEmptyListCollector(
    private val collector: FlowCollector<Boolean>
) : FlowCollector<List<*>> {
    override suspend fun emit(value: List<*>) {
        collector.emit(value.isEmpty())
    }
}
