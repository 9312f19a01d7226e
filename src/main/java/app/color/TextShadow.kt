package app.color

/**
 * Resolved text-shadow descriptor for the UI renderer.
 *
 * offsetX/offsetY/blur are in CSS pixels; blur is a blur RADIUS.
 */
data class TextShadow(
  val color: Int,
  val offsetX: Float,
  val offsetY: Float,
  val blur: Float, // blur radius in CSS px; 0 = sharp (just offset fill)
)
