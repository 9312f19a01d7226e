/*
 * Turns each upload event into a submit-process state sent on the given channel. Idle, waiting,
 * uploading and cancelled events pass through as upload steps, and a failed upload becomes an
 * Error. On a successful upload it asks the repository's API source for the clone voice by file
 * id, saves it, starts list polling, and reports the create-task step as running, then success or
 * error. Cancellation is rethrown instead of being reported, so the collecting coroutine can stop.
 */
package com.solviria.feature.valnetro.impl.data.repository.clone

import app.log.ReaderLogger
import com.solviria.app.core.handler.upload.UploadResult
import com.solviria.app.core.model.getOrThrow
import com.solviria.feature.valnetro.impl.data.model.domain.VoiceSubmitProcessState
import feature.valnetro2.toCloneVoice
import com.solviria.feature.valnetro.api.model.CloneVoice
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.flow.FlowCollector

/**
 * Holds no state besides the channel and repository, and each emit can suspend on channel.send, so
 * a slow or full channel holds back the upload flow that drives it.
 */
class SubmitCloneSampleFileCollector(
    private val channel : SendChannel<VoiceSubmitProcessState>,
    private val repository : ValneTroRepository,
) : FlowCollector<UploadResult> {
    companion object {
        private const val TAG = "ValneTroRepository"
    }

    override suspend fun emit(value: UploadResult) {
        var result : CloneVoice
        when (value) {
            is UploadResult.Idle,
            is UploadResult.Waiting,
            is UploadResult.Uploading,
            is UploadResult.Cancelled -> {
                // The raw upload event is wrapped unchanged, so the consumer sees progress and
                // cancellation exactly as the upload reported them.
                channel.send(VoiceSubmitProcessState.UploadStep(value))
            }

            is UploadResult.Success -> {

                ReaderLogger.info(TAG, "upload success, now creating clone task. fileId=${value.fileId}")
                // Running is sent before the network call, so the consumer can show the
                // create-task phase while the lookup is pending.
                channel.send(VoiceSubmitProcessState.CreateTaskStep.Running)

                try {
                    // Any exception here other than cancellation, including a failed result,
                    // becomes one Error state instead of ending the upload flow.
                    result = repository.valneTroApiSource
                        .getCloneVoiceByFileId(value.fileId)
                        .getOrThrow()
                        .let { result -> result.toCloneVoice() }
                        .apply {
                            // These run inside apply, so a throw from saving or from starting
                            // polling skips the Success send and ends in the Error branch below.
                            repository.saveCloneVoiceToDB(this)
                            repository.startPollingCloneVoiceList()
                        }
                    channel.send(VoiceSubmitProcessState.CreateTaskStep.Success(result))
                    ReaderLogger.info(TAG, "create clone task success: taskId=${result.voiceId}")
                } catch (e: CancellationException) {
                    // CancellationException is an Exception, so without this rethrow the branch
                    // below would report a cancel as an Error state.
                    throw e
                } catch (e: Exception) {
                    ReaderLogger.error(TAG, "create clone task failed: ${e.message}")
                    channel.send(VoiceSubmitProcessState.Error(e))
                }

            }

            is UploadResult.Failed -> {
                ReaderLogger.error(TAG, "upload failed: ${value.error.message}")
                // The upload's own error object is forwarded as the Error cause.
                channel.send(VoiceSubmitProcessState.Error(value.error))
            }
        }
    }

}
