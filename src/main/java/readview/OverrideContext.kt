package readview

/** Asked by the reading surface before it takes over a gesture (page turns, selection). */
interface OverrideContext {
    /** False while the host is not ready (e.g. the book is still being opened). */
    fun canOverride(): Boolean
}
