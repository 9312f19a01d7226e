/*
 * Suspends collecting ttsProgressState, handing every progress update to a TtsProgressCollector
 * for the same fragment.
 */
package com.solviria.app.reader.page

import kotlinx.coroutines.CoroutineScope

/**
 * 监听 TTS 播放进度变化的观察者类。
 */
internal class TtsProgressObserver(
    private val fragment: VisualReaderFragment
) {

    suspend operator fun invoke(scope: CoroutineScope) {
        fragment.viewModel.ttsProgressState.collect(TtsProgressCollector(fragment))
    }
}
