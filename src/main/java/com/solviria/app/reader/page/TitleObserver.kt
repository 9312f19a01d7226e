/*
 * Collects the flow that currentChapterTitleFlow() returns on each invoke, passing each title to a
 * TitleCollector.
 */
package com.solviria.app.reader.page

import kotlinx.coroutines.CoroutineScope

/**
 * 监听 currentChapterTitleFlow 变化的观察者类。
 */
internal class TitleObserver(
    private val fragment: VisualReaderFragment
) {

    suspend operator fun invoke(scope: CoroutineScope) {
        fragment.viewModel.currentChapterTitleFlow().collect(TitleCollector(fragment))
    }
}
