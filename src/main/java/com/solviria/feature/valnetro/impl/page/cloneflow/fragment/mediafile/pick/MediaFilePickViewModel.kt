/*
 * Checks a picked media file and starts a clone task for it. handleSelectFile reads the file's
 * metadata through the repository. It rejects the file if it is too large or of an unsupported
 * type. Otherwise it asks the repository to create a clone task, stores the returned path and file
 * name on the shared flow view model, and advances the flow. Each failure after the loading dialog
 * appears hides it, shows a toast and posts an activity recreation. Size and format rejections
 * also send an upload-file analytics event.
 */
package com.solviria.feature.valnetro.impl.page.cloneflow.fragment.mediafile.pick

import analytics.AnalyticsManager
import android.content.Context
import android.net.Uri
import androidx.lifecycle.viewModelScope
import app.valnetro.base.BaseCloneStepViewModel
import com.solviria.app.core.model.Result
import com.solviria.app.core.uicommon.dialog.vipdialog.DialogAction
import com.solviria.app.core.utils.UriMetadata
import com.solviria.app.resource.R
import com.solviria.feature.valnetro.impl.analytic.valnetro.ValneTroConstants.UploadFileResult
import com.solviria.feature.valnetro.impl.analytic.valnetro.ValneTroConstants.UploadFileType
import com.solviria.feature.valnetro.impl.data.model.domain.MediaFileType
import com.solviria.feature.valnetro.impl.data.repository.clone.ValneTroDataSource
import com.solviria.feature.valnetro.impl.page.cloneflow.ValneTroFlowViewModel
import kotlinx.coroutines.launch
import app.log.ReaderLogger
import app.valnetro.analytics.ValneTroAnalytics

/**
 * appContext is kept only for string lookups. The context passed to handleSelectFile is used for
 * reading metadata.
 */
class MediaFilePickViewModel(
    flowViewModel: ValneTroFlowViewModel,
    private val appContext: Context,
    private val valneTroRepository: ValneTroDataSource
) : BaseCloneStepViewModel(flowViewModel) {
    companion object {}

    init {
        logInit()
    }

    fun handleSelectFile(context: Context, uri: Uri?) {
        ReaderLogger.info(tag, "handleSelectFile: uri=$uri")
        // A null uri returns before any loading dialog is shown, so only a recreation is posted,
        // with no toast and no analytics event.
        if (uri == null) {
            ReaderLogger.error(tag, "handleSelectFile: uri is null")
            postRecreateActivity()
            return
        }

        viewModelScope.launch {
            // The dialog cannot be cancelled, so every exit path below must call hideLoading
            // itself.
            showLoading(DialogAction.ShowLoadingAction(cancelable = false))
            try {
                val audioMetadata = valneTroRepository.readAudioMetadata(context, uri)
                val size: Long = audioMetadata.size

                // 文件大小不超过 20M=20 * 1024 * 1024(b)
                if (size > 20971520L) {
                    ReaderLogger.error(tag, "handleSelectFile: pick file too large size=$size")

                    AnalyticsManager.getTypedService(ValneTroAnalytics::class.java)
                        .trackUploadFile(UploadFileType.FILE, UploadFileResult.OVERSIZE)

                    hideLoading()

                    // The 20 fills the tip's format argument in megabytes, while the check above
                    // is in bytes, so the two must be changed together.
                    val tip = appContext.getString(
                        R.string.str_media_file_pick__pick_file_too_large_tip,
                        20
                    )
                    showToast(tip)
                    postRecreateActivity()
                    return@launch
                }

                // 检查是否为支持的格式
                if (!isSupportedMetadata(audioMetadata)) {
                    ReaderLogger.error(
                        tag,
                        "handleSelectFile: not supported file mimeType=${audioMetadata.mimeType}, extension=${audioMetadata.extension}"
                    )

                    AnalyticsManager.getTypedService(ValneTroAnalytics::class.java)
                        .trackUploadFile(UploadFileType.FILE, UploadFileResult.UNSUPPORTED)

                    hideLoading()

                    showToastResource(R.string.str_media_file_pick__pick_file_not_supported_tip)
                    postRecreateActivity()
                    return@launch
                }

                val result = valneTroRepository.createCloneTask(audioMetadata)
                // Any result that is not Success takes the else branch and is treated as an import
                // failure.
                if (result is Result.Success<*>) {
                    // If data is not a String, the cast throws ClassCastException, which the catch
                    // below handles. The display name joins fileName and extension with a dot, so
                    // "voice" and "mp3" give "voice.mp3".
                    flowViewModel.updateAudioPath(result.data as String, "${audioMetadata.fileName}.${audioMetadata.extension}")
                    ReaderLogger.debug(tag, "handleSelectFile: process success: path=${result.data}")
                    hideLoading()
                    flowViewModel.goToNextStep()
                } else {
                    hideLoading()
                    showToastResource(R.string.str_media_file_pick__import_file_failed)
                    postRecreateActivity()
                    ReaderLogger.debug(tag, "handleSelectFile: process failed result=$result")
                }
            } catch (e: Exception) {
                ReaderLogger.error(tag, "handleSelectFile: uri=$uri, e=${e.message}")
                hideLoading()
                showToastResource(R.string.str_media_file_pick__import_file_failed)
                postRecreateActivity()
            }
        }
    }

    /**
     * Either test is enough. A file with an unrecognised MIME type is still accepted if its
     * extension maps to a supported MediaFileType.
     */
    private fun isSupportedMetadata(metadata: UriMetadata): Boolean {
        return MediaFileType.isSupportedMimeTypes(metadata.mimeType) ||
                MediaFileType.isSupportedType(MediaFileType.fromExtension(metadata.extension))
    }

    private fun logInit() {
        ReaderLogger.info(tag, "init")
    }
}
