package ranges

/**
 * Integer bounds helpers read by the PDF renderer and the TXT navigator.
 */
object MathUtils {
    /** [value], raised to [minimum] when below it. */
    fun atLeast(value: Int, minimum: Int): Int = if (value < minimum) minimum else value

    /** [value] kept inside [min]..[max]. */
    fun clamp(value: Int, min: Int, max: Int): Int = value.coerceIn(min, max)

    /** The half-open range [start] until [end]. */
    fun rangeUntil(start: Int, end: Int): IntRange = start until end
}
