package rp

/**
 * A toolbar option that was set, holding its value (which may itself be null, meaning "set to
 * nothing" rather than "not set").
 */
data class ToolbarValue<out T>(val value: T)
