package math

/**
 * Rounding of floats to whole pixels for the PDF renderer.
 */
object NumberRounding {
    /** Nearest integer (halves up); throws for NaN, like Kotlin's roundToInt. */
    fun roundToInt(value: Float): Int =
        if (value.isNaN()) throw IllegalArgumentException("Cannot round NaN value.") else Math.round(value)
}
