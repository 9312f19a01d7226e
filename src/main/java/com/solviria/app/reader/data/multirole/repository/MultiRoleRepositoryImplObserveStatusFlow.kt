package com.solviria.app.reader.data.multirole.repository

import com.solviria.app.reader.data.multirole.model.MultiRoleBookState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Emits the stored state, falling back to the repository's default state when none is stored.
internal class MultiRoleRepositoryImplObserveStatusFlow(
    private val upstream: Flow<MultiRoleBookState?>,
    private val repository: MultiRoleRepositoryImpl,
    private val bookId: String,
) : Flow<MultiRoleBookState> {
    /**
     * Each collect wraps the downstream collector anew, so a null upstream value never reaches the
     * collector.
     */
    override suspend fun collect(collector: FlowCollector<MultiRoleBookState>) {
        // The wrapped collector holds bookId so the fallback state is built for this book.
        val wrapped: FlowCollector<MultiRoleBookState?> = MultiRoleRepositoryImplObserveStatusCollector(collector, repository, bookId)
        upstream.collect(wrapped)
    }
}
