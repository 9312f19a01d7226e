/*
 * Stores a laid-out first chapter on the fragment, but only while its boot token in viewportState
 * is still current.
 */
package com.solviria.reader.nativ.navigator

import com.solviria.reader.nativ.legado.ui.book.read.page.entities.TextChapter
import java.util.concurrent.CancellationException

internal fun NativeNavigatorFragment.applyInitialTextChapter(
    initialToken: Long,
    tc: TextChapter,
) {
    // For a stale token, the chapter's layout is cancelled and CancellationException ends the
    // caller without storing anything.
    if (!viewportState.isInitialCurrent(initialToken)) {
        tc.cancelLayout()
        throw CancellationException()
    }
    initialTextChapter = tc
}
