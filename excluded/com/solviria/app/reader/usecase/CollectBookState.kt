/*
 * Watches the stored reader state of one book and re-runs the multi-role voice entry gate when the
 * book turns out to be a novel. Any emission is ignored unless the use case is currently attached
 * to this same bookId, so a collector still running for an earlier book changes nothing.
 */
package com.solviria.app.reader.usecase

import app.log.ReaderLogger
import com.solviria.app.reader.data.bookstate.repository.ReaderBookStateRepository
import com.solviria.app.reader.data.multirole.repository.MultiRoleRepository

internal suspend fun collectBookState(
    readerBookStateRepository: ReaderBookStateRepository,
    bookId: String,
    useCase: MultiRoleVoicePanelUseCase,
    repository: MultiRoleRepository
) {
    readerBookStateRepository.observeBookState(bookId).collect { bookState ->
        val attachedParams = MultiRoleVoicePanelUseCase.getAttachedParams(useCase)
        if (attachedParams?.bookId != bookId) return@collect
        ReaderLogger.info(
            "MultiRoleVoicePanelUC",
            "observeBookState: bookId=$bookId, isNovel=${bookState?.isNovel}, visibleGatePassed=${MultiRoleVoicePanelUseCase.isEntryVisible(useCase)}"
        )
        // The retry runs only while the entry is still hidden and isNovel is explicitly true, so a
        // null bookState or a false flag leaves the gate untouched.
        if (!MultiRoleVoicePanelUseCase.isEntryVisible(useCase) && bookState?.isNovel == true) {
            ReaderLogger.info(
                "MultiRoleVoicePanelUC",
                "observeBookState: novel detected later, retry attach gate, bookId=$bookId"
            )
            MultiRoleVoicePanelUseCase.applyEntryGateFor(useCase, attachedParams ?: return@collect, repository, true, reason = "observeBookState")
        }
    }
}
