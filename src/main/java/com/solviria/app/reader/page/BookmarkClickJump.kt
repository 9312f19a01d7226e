/*
 * Jumps the reader to a bookmark by building a locator for it, recording the bookmark as the jump
 * source, then navigating there.
 */
package com.solviria.app.reader.page

import com.solviria.app.reader.model.bookmark.ReaderBookmark
import com.solviria.app.reader.page.bean.JumpTriggerSource

internal class BookmarkClickJump(
    private val fragment: VisualReaderFragment,
    private val bookmark: ReaderBookmark
) : suspend () -> Unit {
    override suspend fun invoke() {
        val locator = fragment.readerViewModel.createLocatorForBookmark(bookmark)
        // A bookmark that yields no locator is ignored, so neither the jump source nor the reading
        // position changes.
        if (locator != null) {
            fragment.readerViewModel.setJumpTriggerSource(JumpTriggerSource.BOOKMARK)
            fragment.navigateToLocator(locator, false)
        }
    }
}
