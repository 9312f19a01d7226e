/*
 * Combines TTS display settings with the reader's surface color to build the native highlight
 * style, and returns both as a pair. The surface color comes from the native reader's style config
 * or from the EPUB preferences, depending on the reader type given at construction.
 */
package com.solviria.app.reader.page

import com.solviria.app.reader.page.uistate.TtsDisplaySettingsUiState
import com.solviria.app.reader.tts.buildNativeStyleFromContext
import com.solviria.reader.nativ.legado.help.config.ReaderStyleConfig as LinkColorProvider
import reader.session.EpubReaderState as EpubPublicationHolder
import app.tts2.NativeTtsHighlightStyle as TtsHighlightStyle

internal class DisplayStylesTransform(
    private val nativeReader: Boolean,
    private val fragment: VisualReaderFragment
) : suspend (TtsDisplaySettingsUiState, Boolean) -> Pair<TtsDisplaySettingsUiState, TtsHighlightStyle> {
    override suspend fun invoke(
        state: TtsDisplaySettingsUiState,
        enabled: Boolean
    ): Pair<TtsDisplaySettingsUiState, TtsHighlightStyle> {
        // The native reader has its own default color; otherwise it is read from the current EPUB preferences, if any.
        val readerDefaultColor: Int? = if (nativeReader) {
            LinkColorProvider.bgColor
        } else {
            (fragment.readerViewModel.getRepositoryInfo() as? EpubPublicationHolder)?.preferencesManager
                ?.preferences?.value?.backgroundColor?.int
        }

        // The enabled flag is passed as night mode, and the surface color is null when the
        // repository is not an EPUB holder or has no preferences; requireContext throws if the
        // fragment is detached.
        val highlightStyle = state.buildNativeStyleFromContext(
            context = fragment.requireContext(),
            nightMode = enabled,
            surfaceColor = readerDefaultColor
        )
        // The input state is returned unchanged alongside the style so downstream code receives
        // both.
        return state to highlightStyle
    }
}
