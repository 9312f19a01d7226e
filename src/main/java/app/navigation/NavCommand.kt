/*
 * Lists the actions FragmentNavigator handles: open a destination, go back, and remove or show a
 * fragment by tag.
 */
package app.navigation

import app.fragment.nav.FragmentAnimation

sealed class NavCommand {
    data class ToFragment(
        val destination: FragmentDestination,
        val addToBackStack: Boolean = false,
        val animations: FragmentAnimation? = null
    ) : NavCommand()

    object Back : NavCommand()

    data class Remove(val tag: String) : NavCommand()

    data class Show(val tag: String) : NavCommand()
}
