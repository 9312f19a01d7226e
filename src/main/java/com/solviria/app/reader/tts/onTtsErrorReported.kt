/*
 * Wraps a reported error in an OnError event and sends it on the view model's event channel.
 */
package com.solviria.app.reader.tts

internal suspend fun onTtsErrorReported(
    viewModel: TtsViewModel,
    error: TtsError,
) {
    viewModel.eventChannel.send(TtsViewModel.Event.OnError(error))
}
