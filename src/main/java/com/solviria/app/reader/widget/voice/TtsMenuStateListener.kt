package com.solviria.app.reader.widget.voice

import com.solviria.app.reader.data.model.ui.VoiceItem
import kotlinx.coroutines.flow.StateFlow

/**
 * 播放状态的观察接口。
 */
interface TtsMenuStateListener {
    /**
     * 观察指定声音的播放开关状态。
     */
    fun observeVoicePlaying(voiceItem: VoiceItem): StateFlow<Boolean>

    /**
     * 观察指定声音的播放进度。
     */
    fun observeVoiceProgress(voiceItem: VoiceItem): StateFlow<Float>

    /**
     * 观察指定方案的播放开关状态。
     */
    fun observePlanPlaying(planId: String): StateFlow<Boolean>

    /**
     * 观察指定方案的播放进度。
     */
    fun observePlanProgress(planId: String): StateFlow<Float>
}
