/*
 * Starts or stops a dot animation on one view, choosing the animation resource according to which
 * of three dot ids the view has.
 */
package app.view

import android.view.View
import android.view.animation.AnimationUtils
import com.solviria.app.reader.R

object DotAnimator{
    @JvmStatic
    fun animateDots(
        view: View,
        enabled: Boolean
    ){
        if (enabled){
            // When enabled, a view with any other id is left untouched.
            when(view.id) {
                R.id.dot1 -> {
                    val dot1Animation = AnimationUtils.loadAnimation(view.context, R.anim.dot1_animation)
                    view.startAnimation(dot1Animation)
                }
                R.id.dot2 -> {
                    val dot2Animation = AnimationUtils.loadAnimation(view.context, R.anim.dot2_animation)
                    view.startAnimation(dot2Animation)
                }
                R.id.dot3 -> {
                    val dot3Animation = AnimationUtils.loadAnimation(view.context, R.anim.dot3_animation)
                    view.startAnimation(dot3Animation)
                }
                else -> {}
            }

        }else{
            // Disabling clears whatever animation the view has, regardless of its id.
            view.clearAnimation()
        }
    }
}
