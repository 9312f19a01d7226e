package com.solviria.app.data.rn.fendenex.dispatcher.invoke.method.user

import android.app.Activity
import app.bridge.JsBridgeHandler
import bridge.BridgeCallback
import com.solviria.app.data.rn.navigation.PhoneAuthAgreement
import app.log.ReaderLogger
import app.responses.FendeNexResultFactory

/**
 * Passes the user's agreement choice on to [PhoneAuthAgreement].
 *
 * Input: `accepted` Boolean argument, required.
 * Output: empty data object once the value has been passed on; an error result when `accepted`
 * is missing or not a Boolean.
 */
class AcceptAgreementMethod : JsBridgeHandler {

    override fun handle(
        args: Map<String, Any?>,
        traceId: String,
        activity: Activity?,
        callback: BridgeCallback
    ) {
        ReaderLogger.debug(this::class.java.simpleName, "handle called: traceId=$traceId, args=$args")
        // A value that is not a Boolean, such as the string "true", fails the safe cast and is
        // handled the same as a missing value.
        val accepted = args["accepted"] as? Boolean
        if (accepted != null) {
            PhoneAuthAgreement.setAccepted(accepted, traceId = traceId)
        } else {
            // When the argument is missing, a warning result is sent and nothing is passed to
            // PhoneAuthAgreement.
            callback.onResult(FendeNexResultFactory.createWarning(traceId, "accepted required"))
            return
        }
        callback.onResult(FendeNexResultFactory.createSuccess(traceId, emptyMap<String, Any>()))
    }
}
