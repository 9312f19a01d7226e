/*
 * Suspends collecting the view model's navigationEvents, handing each event to a
 * NavigationEventCollector bound to the same fragment.
 */
package com.solviria.app.reader.page

import kotlinx.coroutines.CoroutineScope

/**
 * 监听 navigationEvents 变化的观察者类。
 */
internal class NavigationEventObserver(
    private val fragment: VisualReaderFragment
) {

    suspend operator fun invoke(scope: CoroutineScope) {
        fragment.viewModel.navigationEvents.collect(NavigationEventCollector(fragment))
    }
}
