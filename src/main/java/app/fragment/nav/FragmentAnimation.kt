/*
 * Holds the four animation resource ids a fragment transaction applies on enter, exit, pop enter
 * and pop exit.
 */
package app.fragment.nav

import androidx.annotation.AnimRes
import androidx.annotation.AnimatorRes

data class FragmentAnimation(
    @AnimatorRes @AnimRes
    val enter: Int,

    @AnimatorRes @AnimRes
    val exit: Int,

    @AnimatorRes @AnimRes
    val popEnter: Int,

    @AnimatorRes @AnimRes
    val popExit: Int
)
