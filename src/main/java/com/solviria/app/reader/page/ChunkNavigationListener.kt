/*
 * Collects TTS locator events for chunk navigation, and returns at once if either value is null.
 */
package com.solviria.app.reader.page

internal suspend fun VisualReaderFragment.collectChunkNavigation() {
    readerViewModel.ttsViewModel?.getLocatorEvents()?.collect(ChunkNavigationCollector(this))
}
