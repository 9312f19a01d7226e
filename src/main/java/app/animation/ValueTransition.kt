/*
 * Maps a progress fraction to a value by linear interpolation between two endpoints, then passes
 * the result to the setter. The endpoints are read from the suppliers only when capture is called.
 */
package app.animation

class ValueTransition(
    private val setter: (progress: Float) -> Unit,
    private val startSupplier: () -> Float,
    private val endSupplier: () -> Float
) {
    private var startValue = 0f
    private var endValue = 0f
    fun update(progress: Float) {
        // For start 0, end 100 and progress 0.25, the setter receives 25.
        setter(startValue + (endValue - startValue) * progress)
    }

    fun capture() {
        startValue = startSupplier()
        endValue = endSupplier()
    }
}
