/*
 * Forwards each TTS playback progress value to the fragment's TTS bottom menu. The whole data
 * object is passed on unchanged.
 */
package com.solviria.app.reader.page

import com.solviria.app.reader.tts.TtsPlaybackProgressManager
import kotlinx.coroutines.flow.FlowCollector

/**
 * 监听 ttsProgressState(TTS 播放进度) 变化的收集器类。
 */
internal class TtsProgressCollector(
    private val fragment: VisualReaderFragment
) : FlowCollector<TtsPlaybackProgressManager.TtsPlaybackProgressData> {
    override suspend fun emit(value: TtsPlaybackProgressManager.TtsPlaybackProgressData) {
        // Runs once per emission, so the menu always shows the latest progress received.
        fragment.binding.ttsBottomMenu.setPlaybackProgress(value)
    }
}
