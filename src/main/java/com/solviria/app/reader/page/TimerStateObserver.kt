/*
 * Collects the TTS timer state flow into the fragment until cancelled, returning at once when
 * there is no TTS model or no timer flow.
 */
package com.solviria.app.reader.page

internal class TimerStateObserver(
    private val fragment: VisualReaderFragment
) : suspend () -> Unit {
    override suspend fun invoke() {
        val model = fragment.readerViewModel.ttsViewModel ?: return
        val manager = model.timerManager
        val flow = manager.getTimerState() ?: return
        flow.collect(TimerStateCollector(fragment))
    }
}
