/*
 * Merges the repository's parse status and voice plan flows for one book and hands each combined
 * pair to the panel use case as a book state update.
 */
package com.solviria.app.reader.usecase

import app.log.ReaderLogger
import com.solviria.app.core.model.Result
import com.solviria.app.reader.data.multirole.model.MultiRoleBookState
import com.solviria.app.reader.data.multirole.model.MultiRoleVoicePlans
import com.solviria.app.reader.data.multirole.repository.MultiRoleRepository
import kotlinx.coroutines.flow.combine

internal suspend fun collectObservers(
    repository: MultiRoleRepository,
    bookId: String,
    useCase: MultiRoleVoicePanelUseCase
) {
    // combine emits only after both flows have produced a value, then again whenever either one
    // changes, pairing it with the latest value of the other.
    combine(
        repository.observeStatus(bookId),
        repository.observeVoicePlans(bookId)
    ) { state: MultiRoleBookState, result: Result<MultiRoleVoicePlans> ->
        state to result
    }.collect { (state, result) ->
        ReaderLogger.debug(
            "MultiRoleVoicePanelUC",
            "observe tick: bookId=$bookId, status=${state.sharedParseStatus}, plansResult=${result::class.java.simpleName}"
        )
        MultiRoleVoicePanelUseCase.applyBookStateUpdate(useCase, bookId, state, result)
    }
}
