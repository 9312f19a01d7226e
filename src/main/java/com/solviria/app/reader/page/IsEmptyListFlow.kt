/*
 * Presents a list flow as a boolean flow that emits true for each empty list, mapping only while
 * it is being collected.
 */
package com.solviria.app.reader.page

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class IsEmptyListFlow(
    private val source: Flow<List<*>>
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(IsEmptyListCollector(collector))
    }
}
