/*
 * Adds the larger of two navigation bar heights to a design bottom padding.
 */
package com.solviria.app.reader.widget

internal fun bottomPaddingWithNavBar(
    designBottomPadding: Int,
    dialogNavigationBarHeight: Int,
    activityNavigationBarHeight: Int
): Int {
    return designBottomPadding + maxOf(dialogNavigationBarHeight, activityNavigationBarHeight)
}
