/*
 * Models a line and the visible band for TTS scrolling. scrollDelta defers to computeScrollOffset,
 * and isFullyVisible tests containment.
 */
package com.solviria.reader.nativ.legado.ui.book.read.page

/**
 * TTS 滚动决策使用的轻量视口模型。
 */
internal data class TtsLineViewport(
    val lineTop: Float,
    val lineBottom: Float,
    val visibleTop: Float,
    val visibleBottom: Float
) {
    val scrollDelta: Int
        get() = computeScrollOffset(
            lineTop = lineTop,
            lineBottom = lineBottom,
            visibleTop = visibleTop,
            visibleBottom = visibleBottom
        )

    /**
     * A line whose edges exactly touch the band's edges still counts as fully visible.
     */
    val isFullyVisible: Boolean
        get() = lineTop >= visibleTop && lineBottom <= visibleBottom
}
