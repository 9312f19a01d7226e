/*
 * Gets the multi-role repository from the Reader provider and collects the book's voice-plan flow
 * into a MultiRolePlanCollector. If the provider or the repository is missing, it logs a warning
 * and returns without collecting.
 */
package com.solviria.app.reader.tts

import app.log.ReaderLogger
import com.solviria.app.reader.Reader
import com.solviria.app.reader.data.multirole.repository.MultiRoleRepository

internal class MultiRoleSelectionObserver(
    private val bookId: String,
    private val viewModel: TtsViewModel,
) {
    suspend fun observe() {
        val repository: MultiRoleRepository = Reader.multiRoleRepositoryProvider?.invoke()
            ?: run {
                ReaderLogger.warn("TtsViewModel", "startObservingMultiRoleSelection skipped: repository is null")
                return
            }

        repository.observeVoicePlans(bookId).collect(MultiRolePlanCollector(viewModel))
    }
}
