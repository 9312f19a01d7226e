/*
 * Preset animation sets for fragment transactions, built from core anim resources, where a zero id
 * means that move plays no animation.
 */
package app.fragment.nav

import com.solviria.app.core.R

object FragmentAnimations {

    /**
     * The first three moves stay still, but the pop exit still slides the fragment out to the
     * bottom.
     */
    val noAnimation = FragmentAnimation(
        enter = 0,
        exit = 0,
        popEnter = 0,
        popExit = R.anim.core_slide_out_to_bottom
    )

    private val fade = FragmentAnimation(
        enter = R.anim.core_fade_in,
        exit = R.anim.core_fade_out,
        popEnter = R.anim.core_fade_in,
        popExit = R.anim.core_fade_out
    )

    /**
     * Pop moves run in the opposite direction, so going back looks like the reverse of going
     * forward.
     */
    val slideInFromRight = FragmentAnimation(
        enter = R.anim.core_slide_in_from_right,
        exit = R.anim.core_slide_out_to_left,
        popEnter = R.anim.core_slide_in_from_left,
        popExit = R.anim.core_slide_out_to_right
    )

    val slideInFromLeft = FragmentAnimation(
        enter = R.anim.core_slide_in_from_left,
        exit = R.anim.core_slide_out_to_right,
        popEnter = R.anim.core_slide_in_from_right,
        popExit = R.anim.core_slide_out_to_left
    )

    /**
     * Only the incoming fragment moves; the fragment beneath stays still both when covered and
     * when revealed again.
     */
    val slideInFromBottom = FragmentAnimation(
        enter = R.anim.core_slide_in_from_bottom,
        exit = 0,
        popEnter = 0,
        popExit = R.anim.core_slide_out_to_bottom
    )
}
