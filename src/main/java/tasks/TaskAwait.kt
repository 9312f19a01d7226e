/*
 * Lets a coroutine suspend until a Play services Task completes, returning its result or
 * rethrowing its failure. A task that is already complete is answered without suspending;
 * otherwise a completion listener resumes the coroutine.
 */
package tasks

import com.google.android.gms.tasks.CancellationTokenSource
import com.google.android.gms.tasks.Task
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Suspends until the [Task] is completed, resuming with [Task.getResult], or throwing
 * [Task.getException], or throws a [CancellationException] if the task was cancelled.
 */
suspend fun <T> Task<T>.await(): T = awaitImpl(null)

private suspend fun <T> Task<T>.awaitImpl(cancellationTokenSource: CancellationTokenSource?): T {
    // fast path
    if (isComplete) {
        val e = exception
        return if (e == null) {
            // An exception takes precedence over cancellation; a task cancelled without one ends
            // as a CancellationException.
            if (isCanceled) {
                throw CancellationException("Task $this was cancelled normally.")
            } else {
                @Suppress("UNCHECKED_CAST")
                result as T
            }
        } else {
            throw e
        }
    }

    return suspendCancellableCoroutine { cont ->
        addOnCompleteListener(DirectExecutor, {
            // Runs on the completing thread through DirectExecutor; cancelling the continuation
            // makes the suspended caller throw CancellationException.
            val e = it.exception
            if (e == null) {
                @Suppress("UNCHECKED_CAST")
                if (it.isCanceled) cont.cancel() else cont.resume(it.result as T)
            } else {
                cont.resumeWithException(e)
            }
        })
        // When a token source is given, cancelling the coroutine also cancels the task through it.
        cancellationTokenSource?.let { tokenSource ->
            cont.invokeOnCancellation { tokenSource.cancel() }
        }
    }
}
