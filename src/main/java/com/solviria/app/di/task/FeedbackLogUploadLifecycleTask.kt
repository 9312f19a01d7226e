/*
 * Resumes pending feedback-log and TTS-audio uploads on foreground events, always checking log
 * uploads before audio. The first foreground defers both checks into a coroutine on the
 * application scope until INITIAL_DELAY_MS has passed. Later foregrounds run them directly on the
 * calling thread. Background events only log.
 */
package com.solviria.app.di.task

import android.content.Context
import com.solviria.app.data.manager.LogUploadManager
import com.solviria.app.data.manager.TtsAudioUploadManager
import app.log.ReaderLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import lifecycle.LifecycleTask

/**
 * 反馈日志及 TTS 音频生命周期任务。
 *
 * 前台时检查并恢复日志及音频文件上传。
 * 首次前台延迟 3 秒执行，后续从后台返回时直接检查。
 */
class FeedbackLogUploadLifecycleTask(
    private val appContext: Context,
    private val applicationScope: CoroutineScope,
    private val logUploadManager: LogUploadManager,
    private val ttsAudioUploadManager: TtsAudioUploadManager,
) : LifecycleTask {

    companion object {
        private const val TAG = "FeedbackLogLifecycleTask"
        private const val INITIAL_DELAY_MS = 3000L
    }

    override fun handleForeground(isFirstForeground: Boolean) {
        ReaderLogger.info(TAG, "handleForeground: isFirstForeground=$isFirstForeground")

        if (isFirstForeground) {
            // The launch returns at once, so startup is not held up by the 3 s wait; delay
            // suspends the coroutine, not a thread.
            applicationScope.launch {
                delay(INITIAL_DELAY_MS)
                logUploadManager.checkAndResumeUpload(appContext)
                ttsAudioUploadManager.checkAndResumeUpload(appContext)
            }
        } else {
            logUploadManager.checkAndResumeUpload(appContext)
            ttsAudioUploadManager.checkAndResumeUpload(appContext)
        }
    }

    override fun handleBackground() {
        // 无需处理
        ReaderLogger.debug(TAG, "handleBackground")
    }
}
