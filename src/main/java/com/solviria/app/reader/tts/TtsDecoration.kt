/*
 * Builds the highlight style and navigator decoration for text being read aloud.
 * buildNativeStyleFromContext gets a palette and dp sizes from the context and passes them to
 * buildNativeStyle. createHighlightDecoration then wraps a locator in a token or utterance
 * decoration and carries that style in its extras.
 */
package com.solviria.app.reader.tts

import android.content.Context
import com.solviria.app.core.R
import com.solviria.app.reader.page.uistate.TtsDisplaySettingsUiState
import com.solviria.app.reader.page.uistate.TtsParagraphStyle
import com.solviria.app.reader.widget.createGlowParameters
import com.solviria.app.reader.widget.TtsHighlightPalette
import com.solviria.app.reader.widget.resolvePalette
import com.solviria.reader.nativ.tts.NativeTtsParagraphStyle
import app.tts2.NativeTtsHighlightStyle as TtsHighlightStyle
import org.readium.r2.navigator.Decoration
import org.readium.r2.shared.publication.Locator

internal fun TtsDisplaySettingsUiState.buildNativeStyle(
    palette: TtsHighlightPalette,
    unit: Float,
    dashLength: Float,
): TtsHighlightStyle {
    // Glow blur is scaled by unit, which is one dp in pixels, and then halved, so a blur of 4
    // becomes 2 dp.
    val glowSpec = createGlowParameters(glowIntensity)
    return TtsHighlightStyle(
        exactColor = palette.exact,
        rangeColor = palette.range,
        glowColor = palette.glow,
        innerBlur = glowSpec.inner.blur * unit / 2f,
        innerOpacity = glowSpec.inner.opacity,
        outerBlur = glowSpec.outer.blur * unit / 2f,
        outerOpacity = glowSpec.outer.opacity,
        paragraphStyle = if (paragraphMarkerEnabled) {
            // The UI paragraph style maps one to one onto the native enum, but only while
            // paragraph markers are enabled.
            when (paragraphStyle) {
                TtsParagraphStyle.BACKGROUND -> NativeTtsParagraphStyle.BACKGROUND
                TtsParagraphStyle.SOLID_UNDERLINE -> NativeTtsParagraphStyle.SOLID_UNDERLINE
                TtsParagraphStyle.DASHED_UNDERLINE -> NativeTtsParagraphStyle.DASHED_UNDERLINE
            }
        } else {
            NativeTtsParagraphStyle.NONE
        },
        underlineWidth = unit,
        underlineOffset = unit,
        dashLength = dashLength,
    )
}

internal fun createHighlightDecoration(
    locator: Locator?,
    state: TtsDisplaySettingsUiState,
    style: TtsHighlightStyle,
    token: Boolean,
    nativeReader: Boolean,
): Decoration? {
    // Token decorations depend on playback follow; utterance decorations ignore that flag.
    if (locator == null || (token && !state.playbackFollowEnabled)) return null

    // In the native reader, utterance decorations show even with paragraph markers off.
    val shouldShowDecoration =
        token || nativeReader || state.paragraphMarkerEnabled
    if (!shouldShowDecoration) return null

    // Only utterance decorations outside the native reader use Underline, and only when their
    // style is not BACKGROUND; solid and dashed both become the same Underline here.
    val useUnderlineStyle =
        !token &&
            !nativeReader &&
            state.paragraphStyle != TtsParagraphStyle.BACKGROUND
    val decorationStyle = if (useUnderlineStyle) {
        Decoration.Style.Underline(
            tint = style.exactColor,
        )
    } else {
        Decoration.Style.Highlight(
            tint = if (token) style.exactColor else style.rangeColor,
        )
    }

    // The two fixed ids keep token and utterance decorations apart, and the extras disable clicks.
    return Decoration(
        id = if (token) {
            "tts_token"
        } else {
            "tts_utterance"
        },
        locator = locator,
        style = decorationStyle,
        extras = mapOf(
            "disableClick" to true,
            "nativeTtsHighlightStyle" to style,
        ),
    )
}

internal fun TtsDisplaySettingsUiState.buildNativeStyleFromContext(
    context: Context,
    nightMode: Boolean,
    surfaceColor: Int?,
): TtsHighlightStyle {
    return buildNativeStyle(
        palette = resolvePalette(
            context = context,
            nightMode = nightMode,
            surfaceColor = surfaceColor,
        ),
        unit = context.resources.getDimension(R.dimen.dp_1),
        dashLength = context.resources.getDimension(R.dimen.dp_2),
    )
}
