package com.solviria.app.reader.page

import android.util.Log
import kotlinx.coroutines.flow.FlowCollector
import kotlin.text.take
import org.readium.r2.shared.publication.Locator

internal class LocatorNavigationCollector(
    private val fragment: VisualReaderFragment
) : FlowCollector<Locator> {
    /**
     * Every locator from the read-sync flow is navigated to, with no filtering.
     */
    override suspend fun emit(value: Locator) = fragment.run { onNavigationEvent(value) }

    private suspend fun onNavigationEvent(locator: Locator) {
        // Logs at most the first 15 characters of text.highlight; a null highlight logs as "null".
        Log.d("TTS_DEBUG", "navigationEvent received -> navigatorGo, text=${locator.text.highlight?.take(15)}")
        fragment.navigateTo(locator, true, false)
    }
}
