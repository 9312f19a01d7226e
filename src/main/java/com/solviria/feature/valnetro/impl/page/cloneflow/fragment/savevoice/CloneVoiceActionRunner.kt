/*
 * Runs one clone-voice save request and turns its outcome into view-model effects. The request is
 * built from the shared params and passed through the injected executor. A success recreates the
 * activity, and any other result shows the save-failed toast.
 */
package com.solviria.feature.valnetro.impl.page.cloneflow.fragment.savevoice

import app.log.ReaderLogger
import com.solviria.app.core.model.Result
import com.solviria.app.resource.R

class CloneVoiceActionRunner(
    private val requestBuilder: (SaveCloneVoiceViewModel.CloneVoiceCommonParams) -> (suspend () -> Result<Unit>),
    private val params: SaveCloneVoiceViewModel.CloneVoiceCommonParams,
    private val executor: suspend (action: (suspend () -> Result<Unit>)) -> Result<Unit>,
    private val model: SaveCloneVoiceViewModel
) {
    suspend fun run() {
        val result = executor(requestBuilder(params))
        if (result is Result.Success<*>) {
            ReaderLogger.debug(
                model.javaClass.simpleName,
                "clone voice action success"
            )
            model.postRecreateActivity()
        } else {
            ReaderLogger.debug(
                model.javaClass.simpleName,
                "clone voice action failed result=${result}"
            )
            model.showToastResource(R.string.str_save_clone_voice__save_failed)
        }
        // This runs on both branches, so loading is hidden whether the action succeeded or not.
        model.hideLoading()
    }
}
