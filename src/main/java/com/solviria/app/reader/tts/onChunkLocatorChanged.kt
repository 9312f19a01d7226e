/*
 * Sends each changed chunk locator into the view model's locator channel, suspending while it
 * cannot accept.
 */
package com.solviria.app.reader.tts

import org.readium.r2.shared.publication.Locator

internal suspend fun onChunkLocatorChanged(
    viewModel: TtsViewModel,
    locator: Locator,
) {
    viewModel.locatorChannel.send(locator)
}
