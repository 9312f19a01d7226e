/*
 * Bridges a JS call to a bottom-sheet agreement dialog shown on the calling AppCompatActivity.
 * handle checks that the host can still show UI and that no dialog from this handler is open, then
 * shows the dialog and replies at once. The user's later actions come back through the companion
 * helpers. Agreeing marks PhoneAuthAgreement accepted, and dismissal clears the stored dialog and
 * emits a native event carrying the dismiss result.
 */
package com.solviria.app.data.rn.fendenex.dispatcher.invoke.method.user

import android.app.Activity
import androidx.appcompat.app.AppCompatActivity
import app.bridge.JsBridgeHandler
import bridge.BridgeCallback
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.solviria.app.data.rn.navigation.PhoneAuthAgreement
import com.solviria.app.page.login.LoginAgreementDialog
import com.solviria.rn.bridge.impl.RNNativeBridgeModule
import app.links.AppLinksConfig
import app.log.ReaderLogger
import provider.Provider
import app.responses.FendeNexResultFactory

/**
 * Shows the user-agreement dialog.
 *
 * Input: none.
 * Output: `true` once the dialog is shown. When the dialog is dismissed it emits native event
 * `native:phoneAuthAgreementResult`. An error result is returned when no dialog can be shown.
 */
class ShowAgreementDialogMethod(
    private val links: Provider<AppLinksConfig>
) : JsBridgeHandler {

    companion object {

        private fun openAfterAgreement(traceId: String) {
            // Agreeing records acceptance under the call's traceId; no bridge reply is sent from
            // here.
            PhoneAuthAgreement.setAccepted(true, traceId = traceId)
        }

        private fun onAgreementDismissed(
            instance: ShowAgreementDialogMethod,
            traceId: String, result: LoginAgreementDialog.DismissResult
        ) {
            // Cleared before emitting so the next handle call can show a new dialog.
            instance.agreementDialog = null
            RNNativeBridgeModule.emitNativeEvent(
                eventName = "native:phoneAuthAgreementResult",
                traceId = traceId,
                data = mapOf("result" to result.value)
            )

        }
    }

    /**
     * Non-null while a dialog from this handler is open; it blocks a second show until
     * onAgreementDismissed clears it.
     */
    private var agreementDialog: BottomSheetDialog? = null

    override fun handle(
        args: Map<String, Any?>,
        traceId: String,
        activity: Activity?,
        callback: BridgeCallback
    ) {
        ReaderLogger.debug(this::class.java.simpleName, "handle called: traceId=$traceId, args=$args")
        val hostActivity = activity as? AppCompatActivity
        // isStateSaved is checked because showing UI after the activity saved its state can throw;
        // any failed condition falls through to the error reply below.
        if (hostActivity != null
            && !hostActivity.isFinishing
            && !hostActivity.isDestroyed
            && !hostActivity.supportFragmentManager.isStateSaved
            && agreementDialog == null
        ) {
            try {
                // The provider is invoked on each call, so the dialog gets the terms and privacy
                // URLs held at that moment.
                val linksConfig = links()
                agreementDialog = LoginAgreementDialog.show(
                    host = hostActivity,
                    termsOfUseUrl = linksConfig.termOfService,
                    privacyPolicyUrl = linksConfig.privacyPolicy,
                    onAgreed = { openAfterAgreement(traceId) },
                    onDismiss = { result -> onAgreementDismissed(instance = this, traceId = traceId, result = result) }
                )
                // The reply is sent right after showing, not when the user decides; the decision
                // arrives later as the native event.
                callback.onResult(FendeNexResultFactory.createSuccess(traceId, true))
            } catch (_: Exception) {
                // Reset so a failed show does not leave the guard blocking later calls.
                agreementDialog = null
                callback.onResult(
                    FendeNexResultFactory.createError(traceId, "Agreement dialog unavailable")
                )
            }
            return
        }
        callback.onResult(
            FendeNexResultFactory.createError(traceId, "Agreement dialog unavailable")
        )
    }
}
