/*
 * A flow collector that ignores each Unit value and simply calls onChange.
 */
package com.solviria.app.reader.page

import kotlinx.coroutines.flow.FlowCollector

internal class PageCountCollector(
    private val onChange: () -> Unit
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        onChange.invoke()
    }
}
