/*
 * Hands the stop-after-chapter completion for the target locator to the view model.
 */
package com.solviria.app.reader.tts

import org.readium.r2.shared.publication.Locator

internal fun completeStopAfterChapter(
    viewModel: TtsViewModel,
    targetLocator: Locator,
) {
    viewModel.completeStopAfterChapter(targetLocator)
}
