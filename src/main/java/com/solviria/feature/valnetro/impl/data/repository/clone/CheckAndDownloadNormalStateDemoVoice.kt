/*
 * Makes sure each clone voice in NORMAL state has its first demo audio on disk, downloading it by
 * voice id and remote URL when the local file is missing.
 */
package com.solviria.feature.valnetro.impl.data.repository.clone

import com.blankj.utilcode.util.FileUtils
import com.solviria.feature.valnetro.api.model.CloneVoice
import com.solviria.feature.valnetro.api.model.VoiceState
import kotlinx.coroutines.flow.collect

/**
 * 检查并下载正常状态的克隆音色demo语音
 */
private suspend fun ValneTroRepository.checkAndDownloadNormalStateDemoVoice(cloneVoiceList: List<CloneVoice>) {
    cloneVoiceList
        .filter { it.status == VoiceState.NORMAL }
        .forEach { cloneVoice ->
            cloneVoice.demoAudioList?.firstOrNull()?.let { demoAudio ->
                val url = demoAudio.remoteUrl
                val localPath = demoAudio.localPath
                if (!FileUtils.isFileExists(localPath)) {
                    // collect() suspends until the download flow ends, so voices download one at a
                    // time.
                    downloadCloneVoice(cloneVoice.voiceId, url).collect()
                }
            }
        }
}
