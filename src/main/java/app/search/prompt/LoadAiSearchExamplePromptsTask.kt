/*
 * Logs a debug entry, then asks the search books repository to load its AI search example prompts,
 * returning nothing to the caller.
 */
package app.search.prompt

import app.log.ReaderLogger
import com.solviria.app.data.repository.search.ISearchBooksRepository

class LoadAiSearchExamplePromptsTask(
    private val searchBooksRepository: ISearchBooksRepository
) {
    fun execute() {
        ReaderLogger.debug(TAG, "load")
        searchBooksRepository.loadAiSearchExamplePrompts()
    }

    companion object {
        private const val TAG = "LoadAiSearchExamplePromptsTask"
    }
}
