/*
 * Aligns the seek bar and reader position with the navigator's current locator, and returns early
 * during the first layout.
 */
package com.solviria.app.reader.page

private suspend fun VisualReaderFragment.syncSeekBarAndLocator() {
    if (isFirstLayout()) return
    val pageNumber = currentPageNumber()

    // The page index and the seek bar max change only when pageNumber differs from currentIndex.
    if (pageNumber != currentIndex) {
        setPageIndex(pageNumber)
        binding.seekBarPanel.setSeekBarMax(pageNumber)
    }

    val locator = navigator.currentLocator.value
    val cIndex = pageIndexOf(locator, currentIndex)

    binding.seekBarPanel.setSeekBarProgress(cIndex)
    moveToLocator(locator)
}
