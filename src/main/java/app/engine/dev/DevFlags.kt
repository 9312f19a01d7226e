/*
 * Gates developer engine overrides; isEnabled returns false unconditionally.
 */
package app.engine.dev

object DevFlags {
    fun isEnabled(): Boolean = false
}
