package com.solviria.app.page.book.detail.openlibrary.slide

/**
 * One step of a slide: the view sits between [to] and [from]; [progress] 0 is exactly at [to] and
 * 1 exactly at [from].
 */
data class SlideDragInfo(
    val to: ContainerSlideState,
    val from: ContainerSlideState,
    val progress: Float,
)
