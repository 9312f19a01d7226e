/*
 * Forwards each upstream book state downstream and replaces a null with the repository's default
 * state for bookId, so the downstream collector never receives null.
 */
package com.solviria.app.reader.data.multirole.repository

import com.solviria.app.reader.data.multirole.model.MultiRoleBookState
import kotlinx.coroutines.flow.FlowCollector

internal class MultiRoleRepositoryImplObserveStatusCollector(
    private val collector: FlowCollector<MultiRoleBookState>,
    private val repository: MultiRoleRepositoryImpl,
    private val bookId: String,
) : FlowCollector<MultiRoleBookState?> {
    override suspend fun emit(value: MultiRoleBookState?) {
        collector.emit(value ?: repository.createDefaultBookState(bookId))
    }
}
