/*
 * Sealed base class for screen states, so its subclasses must be in the same package and module.
 */
package app.ui.state

sealed class UiState {
    companion object {
    }
}
