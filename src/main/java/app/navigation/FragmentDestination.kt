/*
 * Names a fragment class plus optional arguments, and builds a new instance of it on request.
 */
package app.navigation

import android.os.Bundle
import androidx.fragment.app.Fragment
import kotlin.reflect.KClass

data class FragmentDestination(
    val fragmentClass: KClass<out Fragment>,
    val args: Bundle? = null
) {
    fun createFragment(): Fragment {
        // Reflective creation needs a public no-argument constructor.
        val fragment = fragmentClass.java.newInstance()
        fragment.arguments = args
        return fragment
    }
}
