/*
 * Builds and recognises playback ids by prefixing a voice id with "offline:".
 */
package com.solviria.app.reader.data.model

object OfflineVoiceId {

    const val PREFIX = "offline:"

    fun playbackId(voiceId: String): String = "$PREFIX$voiceId"

    fun isPlaybackId(id: String): Boolean = id.startsWith(PREFIX)
}
