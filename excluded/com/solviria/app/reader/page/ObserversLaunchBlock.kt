/*
 * Starts the locator, jump-locator and footer collectors in the scope without waiting, then
 * suspends on loadingFlag, so run returns only when that flow completes.
 */
package com.solviria.app.reader.page

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

internal class ObserversLaunchBlock(private val fragment: VisualReaderFragment) {
    suspend fun run(scope: CoroutineScope) {
        // A fresh LocatorProgressCollector is built for every emitted locator.
        fragment.navigator.currentLocator
            .onEach { value -> LocatorProgressCollector(fragment).emit(value) }
            .launchIn(scope)
        fragment.viewModel.jumpLocatorFlow
            .onEach { value -> LocatorDisplayCollector(fragment).emit(value) }
            .launchIn(scope)
        FooterObserverBlock(fragment).start(scope)
        // Must stay last: collect suspends, so launches placed after it would not start.
        fragment.viewModel.loadingFlag.collect(MenuVisibilityCollector(fragment))
    }
}
