/*
 * Suspends collecting the view model's contentState, passing every emitted value to a
 * UiStateCollector built for the same fragment.
 */
package com.solviria.app.reader.page

import kotlinx.coroutines.CoroutineScope

/**
 * 监听阅读模式按钮 UI 状态（contentState）变化的观察者类。
 */
internal class ReadingModeButtonObserver(
    private val fragment: VisualReaderFragment
) {

    suspend operator fun invoke(scope: CoroutineScope) {
        fragment.viewModel.contentState.collect(UiStateCollector(fragment))
    }
}
