package app.color

/** CSS text that styles the chapter chars [start] (inclusive) to [end] (exclusive). */
data class CssEngine(
    val start: Int,
    val end: Int,
    val cssText: String,
)
