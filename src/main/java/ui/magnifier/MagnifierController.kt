package ui.magnifier

/**
 * Controller interface for magnifier functionality.
 * Decoupled from the magnifier implementation.
 */
interface MagnifierController {
    /**
     * x and y are relative to the magnified view; repeated calls move the magnifier.
     */
    fun show(x: Float, y: Float)
    fun dismiss()
}
