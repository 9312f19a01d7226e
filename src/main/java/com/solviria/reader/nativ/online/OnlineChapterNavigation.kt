/*
 * Loads one chapter at a time in a coroutine and reports each request through
 * OnlineChapterNavigationState values. open cancels the previous request, publishes LOADING, then
 * calls loader and commit. requestToken lets only the newest coroutine commit or publish SUCCEEDED
 * or FAILED.
 */
package com.solviria.reader.nativ.online

import com.solviria.reader.nativ.legado.ui.book.read.page.entities.TextChapter
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

class OnlineChapterNavigation(
    private val scope: CoroutineScope,
    private val loader: suspend (Int) -> TextChapter?,
    private val commit: (Int, Int, TextChapter) -> Unit,
    private val stateListener: (OnlineChapterNavigationState?) -> Unit,
    private val errorListener: (Throwable) -> Unit
) {
    // Bumped on every open/cancel so that results of stale requests are ignored.
    private var requestToken = 0L
    private var job: Job? = null
    private var currentState: OnlineChapterNavigationState? = null

    /**
     * Bumping the token first stops a running coroutine from committing or publishing, so
     * CANCELLED is that request's last state; nothing is sent when no state is pending.
     */
    fun cancel() {
        requestToken += 1
        job?.cancel()
        job = null
        currentState?.let { state ->
            stateListener(state.copy(status = OnlineChapterNavigationState.Status.CANCELLED))
        }
        currentState = null
    }

    fun open(
        index: Int,
        position: Int,
        url: String,
        success: (() -> Unit)?
    ) {
        cancel()
        // cancel has already bumped the token, so this gives the new request its own value: 3
        // becomes 4 in cancel, and this request gets 5.
        val token = requestToken + 1
        requestToken = token
        val state = OnlineChapterNavigationState(
            chapterUrl = url,
            status = OnlineChapterNavigationState.Status.LOADING
        )
        currentState = state
        stateListener(state)
        job = scope.launch {
            var succeeded = false
            try {
                val chapter = loader(index)
                // No commit happens here, and the finally block then reports FAILED if the token
                // still matches.
                if (chapter == null) {
                    return@launch
                }
                // Checked after the suspending load, so a cancelled or superseded request never
                // commits.
                coroutineContext.ensureActive()
                if (requestToken != token) return@launch
                commit(index, position, chapter)
                succeeded = true
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                errorListener(error)
            } finally {
                if (requestToken == token) {
                    currentState = null
                    stateListener(
                        state.copy(
                            status = if (succeeded) {
                                OnlineChapterNavigationState.Status.SUCCEEDED
                            } else {
                                OnlineChapterNavigationState.Status.FAILED
                            }
                        )
                    )
                }
            }
            // Runs after the final state is published, and only when commit ran.
            if (succeeded) {
                success?.invoke()
            }
        }
    }
}
