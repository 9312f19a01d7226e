/*
 * Builds the selection stream for one book from a DaoBundle. When selectionDao is present, its
 * entity Flow for bookId is wrapped in ObserveSelectionFlow; otherwise one null is emitted and the
 * stream ends.
 */
package com.solviria.app.reader.data.multirole.datasource.local

import com.solviria.app.reader.data.multirole.model.MultiRoleSelected
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

internal class ObserveSelectionFlatMap(
    private val bookId: String
) {
    suspend operator fun invoke(
        collector: FlowCollector<MultiRoleSelected?>,
        bundle: MultiRoleLocalDataSourceImpl.DaoBundle
    ) {
        val flow = bundle.selectionDao?.observeByBookId(bookId)
            ?.let { ObserveSelectionFlow(it) }
            ?: flowOf(null)
        collector.emitAll(flow)
    }
}
