/*
 * Runs a supplied suspending request as a function taking a CoroutineScope and logs the returned
 * Result at debug level; the scope goes unused.
 */
package com.solviria.app.data.repository.user

import com.solviria.app.core.model.Result
import kotlinx.coroutines.CoroutineScope
import app.log.ReaderLogger

private class LoggedApiRequest(
    private val apiRequestBlock: suspend () -> Result<Any>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: kotlinx.coroutines.CoroutineScope) {
        // If the block throws, the exception propagates before the log line, so only requests that
        // return a result are logged.
        val result = apiRequestBlock()
        ReaderLogger.debug("UserRepository", "logoutOrDeleteAccount: request interface result=$result")
    }
}
