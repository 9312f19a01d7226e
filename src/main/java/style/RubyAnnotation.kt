package style

/** Ruby text ([text]) drawn above the chapter characters [startPos, endPos). */
data class RubyAnnotation(
    val startPos: Int,
    val endPos: Int,
    val text: String,
)
