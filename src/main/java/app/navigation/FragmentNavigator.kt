/*
 * Runs NavCommand values against an activity's fragment manager. navigate posts each command to
 * the window's decor view, and executeCommand applies it later. It does nothing if state is
 * already saved. ToFragment goes to the aliased transaction helper, Back pops or finishes, and
 * Remove and Show act on a fragment found by tag.
 */
package app.navigation

import androidx.annotation.IdRes
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import app.fragment.nav.FragmentNavigator as FragmentTransactions

object FragmentNavigator {
fun navigate(activity: FragmentActivity, navigation: NavCommand, @IdRes containerId: Int = -1) = with(activity) {
    val command = navigation
    val manager = supportFragmentManager
    window.decorView.post {
        // Posting defers the command to a later pass of the main thread rather than running it
        // inside the caller.
        executeCommand(manager, command, containerId, this)
    }
}

private fun executeCommand(manager: FragmentManager, command: NavCommand, @IdRes containerId: Int, activity: FragmentActivity) {
    // Skipping after onSaveInstanceState avoids commits the fragment manager rejects once state is
    // saved.
    if (manager.isStateSaved) {
        return
    }
    when (command) {
        is NavCommand.ToFragment -> {
            FragmentTransactions.addFragment(
                manager,
                containerId,
                command.destination.createFragment(),
                command.addToBackStack,
                command.destination.fragmentClass.simpleName,
                command.animations
            )
        }

        NavCommand.Back -> {
            // If nothing was popped, Back closes the activity instead.
            if (!FragmentTransactions.popBackStack(manager)) {
                activity.finish()
            }
        }

        is NavCommand.Remove -> {
            manager.findFragmentByTag(command.tag)?.let { fragment ->
                manager.beginTransaction().remove(fragment).commit()
            }
        }

        is NavCommand.Show -> {
            manager.findFragmentByTag(command.tag)?.let { fragment ->
                manager.beginTransaction().show(fragment).commit()
            }
        }
    }
}
}
