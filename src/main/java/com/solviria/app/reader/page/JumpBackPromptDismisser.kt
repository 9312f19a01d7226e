/*
 * Callback that dismisses the jump-back prompt through the reader view model.
 */
package com.solviria.app.reader.page

internal class JumpBackPromptDismisser(
    private val viewModel: ReaderViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.dismissJumpBackPrompt()
    }
}
