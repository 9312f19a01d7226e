package com.solviria.app.reader.page

import com.solviria.reader.nativ.navigator.NativeNavigatorFragment
import org.readium.r2.navigator.OverflowableNavigator

/**
 * Turns one page per volume key press; forward chooses goForward, otherwise goBackward, both using
 * the same animate flag.
 */
private fun VisualReaderFragment.handleVolumeKeyPageTurn(overflowNavigator: OverflowableNavigator, forward: Boolean) {
    // The native navigator decides on its own; other navigators animate only in scrolled mode.
    val animate = if (overflowNavigator is NativeNavigatorFragment) {
        overflowNavigator.shouldAnimateVolumeKeyPageTurn
    } else {
        overflowNavigator.overflow.value.scroll
    }

    if (forward) overflowNavigator.goForward(animate) else overflowNavigator.goBackward(animate)
}
