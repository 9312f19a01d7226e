/*
 * An animation that reports each frame's progress to its screen fragment.
 */
package screens.animation

import android.view.animation.Animation
import android.view.animation.Transformation
import com.swmansion.rnscreens.ScreenFragment

class ScreenFragmentAnimation(
    private val fragment: ScreenFragment
) : Animation() {

    override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
        super.applyTransformation(interpolatedTime, t)
        // The flag is true while the fragment is not resumed.
        fragment.dispatchTransitionProgressEvent(interpolatedTime, !fragment.isResumed)
    }
}
