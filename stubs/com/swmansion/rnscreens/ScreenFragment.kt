// Stand-in for react-native-screens' ScreenFragment (not served by any registry). Only what the
// project calls: a Fragment that reports transition progress; with no JS screen attached here,
// the progress is only kept.
package com.swmansion.rnscreens

import androidx.fragment.app.Fragment

open class ScreenFragment : Fragment() {

    /** Last progress reported, -1 before any. */
    var lastTransitionProgress: Float = -1f
        private set

    open fun dispatchTransitionProgressEvent(alpha: Float, closing: Boolean) {
        lastTransitionProgress = alpha
    }
}
