/*
 * Applies the decoration list held in a shared Ref under the search_content group, reading the Ref
 * only when apply runs.
 */
package com.solviria.app.reader.page

import kotlin.jvm.internal.Ref
import org.readium.r2.navigator.Decoration
import org.readium.r2.navigator.DecorableNavigator

internal class SearchDecorationApplier(
    private val navigator: DecorableNavigator,
    private val result: Ref.ObjectRef<List<Decoration>>,
) {
    suspend fun apply() {
        navigator.applyDecorations(result.element, "search_content")
    }
}
