/*
 * Suspends collecting readingModeState, handing each reading mode to a ReadingModeCollector bound
 * to the same fragment.
 */
package com.solviria.app.reader.page

import kotlinx.coroutines.CoroutineScope

/**
 * 监听 readingModeState 变化的观察者类。
 */
internal class ReadingModeObserver(
    private val fragment: VisualReaderFragment
) {

    suspend operator fun invoke(scope: CoroutineScope) {
        fragment.viewModel.readingModeState.collect(ReadingModeCollector(fragment))
    }
}
