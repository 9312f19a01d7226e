/*
 * Packs a locator, TTS display settings and highlight style into one triple, where the style type
 * is NativeTtsHighlightStyle through the import alias.
 */
package com.solviria.app.reader.page

import app.tts2.NativeTtsHighlightStyle as TtsHighlightStyle
import com.solviria.app.reader.page.uistate.TtsDisplaySettingsUiState
import org.readium.r2.shared.publication.Locator

internal class LocatorStateCombiner {
    suspend operator fun invoke(
        locator: Locator,
        pair: Pair<TtsDisplaySettingsUiState, TtsHighlightStyle>,
    ): Triple<Locator, TtsDisplaySettingsUiState, TtsHighlightStyle> = Triple(
        locator,
        pair.first,
        pair.second,
    )
}
