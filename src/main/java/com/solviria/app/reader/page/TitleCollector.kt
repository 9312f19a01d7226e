/*
 * Writes each emitted chapter title into the fragment's top chapter text view, replacing the title
 * shown before.
 */
package com.solviria.app.reader.page

import kotlinx.coroutines.flow.FlowCollector

/**
 * 监听 currentChapterTitleFlow 变化的收集器类。
 */
internal class TitleCollector(
    private val fragment: VisualReaderFragment
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        fragment.binding.topChapterTv.setText(value)
    }
}
