package util

/** This value, or [minimum] when it is smaller. */
fun Int.atLeast(minimum: Int): Int = if (this < minimum) minimum else this
