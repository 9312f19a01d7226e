/*
 * Applies each emitted list of decorations to the navigator under the "note" group, one call per
 * emission.
 */
package com.solviria.app.reader.page

import kotlinx.coroutines.flow.FlowCollector
import org.readium.r2.navigator.DecorableNavigator
import org.readium.r2.navigator.Decoration

/**
 * 高亮装饰 Flow 收集器，将收到的装饰应用到 navigator 的 "note" 分组。
 */
internal class HighlightDecorationCollector(
    private val navigator: DecorableNavigator
) : FlowCollector<List<Decoration>> {
    override suspend fun emit(value: List<Decoration>) {
        // Each call passes the full list for the group, so an empty list leaves "note" with no
        // decorations.
        navigator.applyDecorations(value, "note")
    }
}
