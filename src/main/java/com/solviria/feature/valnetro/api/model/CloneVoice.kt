/*
 * Voice record whose first demo clip is served from a local file when one exists there, otherwise
 * from its remote URL.
 */
package com.solviria.feature.valnetro.api.model

import com.blankj.utilcode.util.FileUtils

data class CloneVoice(
    val voiceId: String,
    val ttsId: String,
    val title: String = "",
    val portrait: String = "",
    val demoAudioList: List<DemoAudio>?,
    val languageCode: String = "",
    val status: VoiceState,
    val createdAt: Long = 0,
    val updatedAt: Long = 0,
    val isFavorite: Boolean = false,
    val isSelected: Boolean = false,
) {

    fun getFirstDemoAudioUrlOrPath(): String? {
        // Returns null when the list is null or empty.
        val demoAudio = demoAudioList?.firstOrNull() ?: return null

        // The local path is used only if FileUtils finds a file there; otherwise the required
        // remoteUrl is returned.
        return if (FileUtils.isFileExists(demoAudio.localPath)) {
            demoAudio.localPath
        } else {
            demoAudio.remoteUrl
        }
    }
}
