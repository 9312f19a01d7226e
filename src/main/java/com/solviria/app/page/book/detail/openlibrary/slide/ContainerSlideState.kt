/*
 * Defines the three rest positions of a sliding container, each with a progress fraction.
 */
package com.solviria.app.page.book.detail.openlibrary.slide

/**
 * 容器的三种状态
 *
 * @property progress 该状态在进度条上的百分比，0表示最底部，1表示最顶部
 */
enum class ContainerSlideState(val progress: Float) {
    INVISIBLE(0f),
    CARD(0.9f),
    FULL_SCREEN(1f),
}
