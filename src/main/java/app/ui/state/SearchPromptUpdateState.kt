/*
 * The prompt shows only while resumed and after a prompt has loaded.
 */
package app.ui.state

data class SearchPromptUpdateState(
    val isResumed: Boolean = false,
    val existLoadedPrompt: Boolean = false
) {
    fun shouldShowPrompt() : Boolean {
        return isResumed && existLoadedPrompt
    }
}
