package math

/**
 * Returns the sign of this integer.
 */
fun Long.sign() = java.lang.Long.signum(this)

/**
 * Rounds the double to the nearest integer, or throws if it's NaN.
 */
fun Double.roundToInt(): Int {
    if (this.isNaN()) throw IllegalArgumentException("Cannot round NaN value.")
    // Clamped first because Math.round returns a Long whose toInt() would wrap; e.g. 3e10 gives
    // Int.MAX_VALUE.
    return if (this > Int.MAX_VALUE) {
        Int.MAX_VALUE
    } else if (this < Int.MIN_VALUE) {
        Int.MIN_VALUE
    } else {
        // Math.round rounds halves up: 2.5 gives 3 and -2.5 gives -2.
        Math.round(this).toInt()
    }
}

/**
 * Rounds the float to the nearest integer, or throws if it's NaN.
 */
fun Float.roundToInt() = if (this.isNaN())
    throw IllegalArgumentException("Cannot round NaN value.")
else
    Math.round(this)

/**
 * Rounds the double to the nearest long, or throws if it's NaN.
 */
fun Double.roundToLong() = if (this.isNaN())
    throw IllegalArgumentException("Cannot round NaN value.")
else
    Math.round(this)

/**
 * Rounds the float to the nearest long, or throws if it's NaN.
 */
fun Float.roundToLong() = this.toDouble().roundToLong()
