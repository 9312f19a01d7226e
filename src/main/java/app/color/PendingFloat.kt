package app.color

import com.solviria.reader.nativ.css.FloatMode

/**
 * Pending float side из `img` с `float: left` / `float: right`.
 *
 * `widthPx` / `heightPx` — размеры float'а в px, оба строго > 0.
 */
data class PendingFloat(
    public val side: FloatMode,
    public val widthPx: Float,
    public val heightPx: Float
) {
    init {
        // Only the two wrapping sides are accepted; NONE or any other mode throws
        // IllegalArgumentException at construction.
        require(side == FloatMode.LEFT || side == FloatMode.RIGHT) {
            "PendingFloat side must be LEFT or RIGHT, got $side"
        }
        // Zero, negative and NaN sizes all fail these checks, since NaN > 0f is false.
        require(widthPx > 0f) {
            "PendingFloat widthPx must be > 0, got $widthPx"
        }
        require(heightPx > 0f) {
            "PendingFloat heightPx must be > 0, got $heightPx"
        }
    }
}
