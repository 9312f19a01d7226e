/*
 * Packs a locator and a pair of TTS display settings and highlight style into one triple
 * unchanged, as a suspending callable object.
 */
package com.solviria.app.reader.page

import app.tts2.TtsHighlightStyle
import com.solviria.app.reader.page.uistate.TtsDisplaySettingsUiState
import org.readium.r2.shared.publication.Locator

internal class LocatorStateCombinerAlt {
    suspend operator fun invoke(
        locator: Locator,
        pair: Pair<TtsDisplaySettingsUiState, TtsHighlightStyle>,
    ): Triple<Locator, TtsDisplaySettingsUiState, TtsHighlightStyle> = Triple(
        locator,
        pair.first,
        pair.second,
    )
}
