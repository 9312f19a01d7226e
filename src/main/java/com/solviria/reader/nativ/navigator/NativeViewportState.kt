package com.solviria.reader.nativ.navigator

/**
 * Tracks the viewport used for the current layout and a generation counter
 * that invalidates stale initialization tokens.
 */
internal class NativeViewportState {
    var isInitializing = false
        private set

    private var generation = 0L
    private var layoutViewport: NativeViewport? = null

    /**
     * Each call bumps the generation, so tokens from earlier initializations stop matching.
     */
    fun beginInitialization(): Long {
        generation += 1
        isInitializing = true
        layoutViewport = null
        return generation
    }

    fun finishInitialization(token: Long) {
        // Only the newest initialization may clear the flag; stale completions are ignored.
        if (isInitialCurrent(token)) isInitializing = false
    }

    fun recordInitialViewport(token: Long, viewport: NativeViewport) {
        if (isInitialCurrent(token)) layoutViewport = viewport
    }

    /**
     * Bumping the generation here also cancels any initialization still in flight.
     */
    fun beginRelayout(viewport: NativeViewport) {
        generation += 1
        isInitializing = false
        layoutViewport = viewport
    }

    fun reset() {
        generation += 1
        isInitializing = false
        layoutViewport = null
    }

    fun isInitialCurrent(token: Long): Boolean = isInitializing && generation == token

    fun matches(viewport: NativeViewport): Boolean = layoutViewport == viewport

    /** While initializing, a relayout is only allowed once a chapter is visible. */
    fun shouldRelayout(viewport: NativeViewport, hasVisibleChapter: Boolean): Boolean {
        // A relayout needs a recorded viewport to compare against; with none recorded this returns
        // false.
        val previous = layoutViewport
        return viewport.isValid &&
            previous != null &&
            previous != viewport &&
            (!isInitializing || hasVisibleChapter)
    }
}
