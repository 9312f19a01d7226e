/*
 * Replaces the navigator's decorations in the "underlines" group with the given list.
 */
package com.solviria.app.reader.page

import org.readium.r2.navigator.Decoration
import org.readium.r2.navigator.DecorableNavigator

private suspend fun applyUnderlines(
    navigator: DecorableNavigator,
    decorations: List<Decoration>
) {
    // An empty list clears the group.
    navigator.applyDecorations(decorations, "underlines")
}
