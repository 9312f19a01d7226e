/*
 * On "feedbackSubmitted", starts log and TTS audio upload through the two managers, in that order,
 * and reports SUCCESS. The ticketId parameter is only logged.
 */
package com.solviria.app.data.router.action.handler

import android.content.Context
import app.log.ReaderLogger
import com.solviria.app.data.manager.LogUploadManager
import com.solviria.app.data.manager.TtsAudioUploadManager
import com.solviria.app.data.router.RouteResult
import com.solviria.app.data.router.action.ActionRequest

class FeedbackSubmittedActionHandler(
    private val logUploadManager: LogUploadManager,
    private val ttsAudioUploadManager: TtsAudioUploadManager,
) : ActionHandler {
    override fun canHandle(action: String): Boolean {
        return action == "feedbackSubmitted"
    }

    override fun handle(context: Context, request: ActionRequest) {
        ReaderLogger.info(TAG, "handle: ticketId=${request.params["ticketId"]}")
        logUploadManager.compressAndUpload(context)
        ttsAudioUploadManager.compressAndUpload(context)
        // SUCCESS is sent whatever the two upload calls do, because neither returns a result that
        // is checked here.
        request.callback?.invoke(RouteResult.SUCCESS)
    }

    companion object {
        private const val TAG = "FeedbackSubmittedActionHandler"
    }
}
