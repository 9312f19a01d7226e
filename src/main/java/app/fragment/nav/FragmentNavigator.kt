/*
 * Performs fragment back-stack pops and replace transactions on a given FragmentManager. A pop is
 * skipped once state is saved or when the back stack is empty, and the Boolean result tells
 * whether a pop was queued. A replace is skipped when a fragment with the same tag already exists;
 * otherwise it optionally applies animations and a back-stack entry, then commits.
 */
package app.fragment.nav

import androidx.annotation.IdRes
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import app.log.ReaderLogger

object FragmentNavigator {
    private const val TAG = "FragmentNavigator"

    fun popBackStack(fragmentManager: FragmentManager): Boolean {
        // FragmentManager throws if a pop runs after state is saved, so this reports false
        // instead.
        if (fragmentManager.isStateSaved) {
            return false
        }
        if (fragmentManager.backStackEntryCount > 0) {
            // This pop is asynchronous: true means it was queued, not that it has finished.
            fragmentManager.popBackStack()
            return true
        }
        return false
    }

    fun addFragment(
        fragmentManager: FragmentManager,
        @IdRes containerId: Int,
        fragment: Fragment,
        addToBackStack: Boolean,
        tag: String?,
        animations: FragmentAnimation?
    ) {
        // A duplicate tag only logs a warning and leaves the current fragments as they are.
        if (fragmentManager.findFragmentByTag(tag) != null) {
            ReaderLogger.warn(TAG, "Fragment with tag [$tag] already exists.")
            return
        }
        fragmentManager.beginTransaction().apply {
            // Custom animations apply only to operations added after them, so this has to come
            // before replace.
            animations?.let { anim ->
                setCustomAnimations(anim.enter, anim.exit, anim.popEnter, anim.popExit)
            }
            replace(containerId, fragment, tag)
            if (addToBackStack) {
                // The tag doubles as the back-stack entry name.
                addToBackStack(tag)
            }
            commit()
        }
    }
}
