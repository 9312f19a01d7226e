/*
 * Waits 1.5 seconds unless immediate, then calls loadCacheAndRequest only if translation is
 * enabled, unpaused, and the generation and viewport revision still match.
 */
package com.solviria.app.reader.translation

import kotlinx.coroutines.delay

private suspend fun scheduleCurrentPage(
    controller: BookTranslationController,
    immediate: Boolean,
    expectedGeneration: Long,
    expectedViewportRevision: Long,
) {
    if (!immediate) delay(1500L)
    if (!controller.isEnabled || controller.isPaused || getGeneration(controller) != expectedGeneration) return
    if (getViewportRevision(controller) != expectedViewportRevision) return
    loadCacheAndRequest(
        controller = controller,
        generation = expectedGeneration,
        viewportRevision = expectedViewportRevision,
    )
}
