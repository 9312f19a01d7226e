/*
 * Reacts to a received locator by logging it and asking the view model to check TTS start from the
 * fragment's first fully visible sentence locator. It then cancels the scope it was given.
 */
package com.solviria.app.reader.page

import app.log.ReaderLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.FlowCollector
import org.readium.r2.shared.publication.Locator

/**
 * 定位器 Flow 收集器：收到定位器后，用首个完整可见句子的定位器检查 TTS 启动，随后取消所在作用域。
 */
internal class LocatorCollector(
    private val fragment: VisualReaderFragment,
    private val scope: CoroutineScope
) : FlowCollector<Locator> {
    override suspend fun emit(value: Locator) {
        ReaderLogger.debug("VisualReaderFragment", "receive second locator")
        // The emitted locator itself is not used; the locator is taken from the fragment at this
        // moment.
        fragment.viewModel.checkInitStartTts(fragment.firstVisibleFullySentenceLocator())
        // If collection runs inside this scope, cancelling stops it, so later locators are not
        // handled.
        scope.cancel()
    }
}
