/*
 * Launches a coroutine in the scope that passes every search query to a FooterTextCollector.
 */
package com.solviria.app.reader.page

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class FooterObserverBlock(private val fragment: VisualReaderFragment) {
    fun start(scope: CoroutineScope) {
        scope.launch {
            fragment.viewModel.searchQuery.collect(FooterTextCollector(fragment))
        }
    }
}
