/*
 * Answers a bridge request for a fresh token. It gets the user repository from the provider at
 * call time, then calls refreshToken on the application scope. A non-empty token is sent back as
 * the success payload. A null or empty token is reported as "refreshToken failed", and an
 * exception as "refreshToken error". Each call leads to exactly one callback.
 */
package com.solviria.app.data.rn.fendenex.dispatcher.invoke.method.user

import android.app.Activity
import app.bridge.JsBridgeHandler
import bridge.BridgeCallback
import com.solviria.app.data.repository.user.IUserRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import app.log.ReaderLogger
import app.responses.FendeNexResultFactory

/**
 * The repository is resolved through the provider on every call, not fixed at construction.
 */
class RefreshTokenHandler(
    private val applicationScope: CoroutineScope,
    private val userRepositoryProvider: () -> IUserRepository,
) : JsBridgeHandler {

    companion object {
        private const val LOG_TAG_FIXED = "RN_RefreshTokenHandler"
    }

    override fun handle(
        args: Map<String, Any?>,
        traceId: String,
        activity: Activity?,
        callback: BridgeCallback
    ) {
        val userRepository = userRepositoryProvider.invoke()
        // handle returns immediately; the callback fires later from this coroutine.
        applicationScope.launch {
            try {
                val token = userRepository.refreshToken()
                // An empty string is treated the same as null and gives an error instead of a
                // success with no token.
                if (token.isNullOrEmpty()) {
                    ReaderLogger.error(
                        LOG_TAG_FIXED,
                        "handle->refreshToken failed token is empty"
                    )
                    callback.onResult(
                        FendeNexResultFactory.createError(
                            traceId,
                            "refreshToken failed"
                        )
                    )
                    return@launch
                }
                callback.onResult(
                    FendeNexResultFactory.createSuccess(traceId, token)
                )
            } catch (e: Exception) {
                ReaderLogger.error(LOG_TAG_FIXED, "refreshToken failed e=", e)
                callback.onResult(
                    FendeNexResultFactory.createError(traceId, "refreshToken error")
                )
            }
        }
    }
}
