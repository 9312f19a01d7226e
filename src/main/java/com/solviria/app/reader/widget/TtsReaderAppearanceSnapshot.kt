/*
 * Captures the native reading engine's text style and page geometry as a Parcelable value.
 * fromCurrentState reads ChapterProvider and ReaderStyleConfig (aliased as LinkColorProvider)
 * through the private extension functions at the end of this file. Derived getters expose the
 * values under the names the TTS settings preview reads. writeToParcel and SnapshotCreator must
 * write and read the same fields in the same order and with the same types.
 */
package com.solviria.app.reader.widget

import android.os.Parcel
import android.os.Parcelable
import android.text.Layout
import com.solviria.reader.nativ.legado.ui.book.read.page.provider.ChapterProvider
import com.solviria.reader.nativ.legado.help.config.ReaderStyleConfig as LinkColorProvider

/**
 * paragraphGapPx defaults to paragraphSpacingPx as a Float. It can carry the untruncated gap that
 * the Int field loses.
 */
data class TtsReaderAppearanceSnapshot(
    val textSizePx: Float,
    val textColor: Int,
    val backgroundColor: Int,
    val letterSpacing: Float,
    val lineHeightPx: Float,
    val paragraphSpacingPx: Int,
    val firstLineIndentPx: Int,
    val marginLeftPx: Int,
    val marginRightPx: Int,
    val fakeBold: Boolean,
    val textSkewX: Float,
    val fontFeatureSettings: String?,
    val fullJustify: Boolean,
    val useZhLayout: Boolean = false,
    val indentCount: Int = 0,
    val paragraphGapPx: Float = paragraphSpacingPx.toFloat(),
    val indentUnitWidthPx: Float = 0F,
    val optimizeRender: Boolean = true,
) : Parcelable {

    /** The names the TTS settings preview (TtsDisplaySettingsActivity) reads. */
    val textSize: Float get() = textSizePx
    val fakeBoldText: Boolean get() = fakeBold
    /** Extra px between lines beyond the text size. */
    val lineSpacingExtra: Float get() = (lineHeightPx - textSizePx).coerceAtLeast(0f)
    /** The native engine stacks lines from the top; it spreads no spare height between them. */
    val textBottomJustify: Boolean get() = false
    /**
     * This is the indent's measured width in pixels, not the number of indent characters; that
     * count is indentCount.
     */
    val indentWidth: Float get() = firstLineIndentPx.toFloat()
    /** The reader's text width: the screen less both margins. */
    val layoutWidth: Int get() = android.content.res.Resources.getSystem().displayMetrics.widthPixels - marginLeftPx - marginRightPx
    /**
     * Returns the Float gap, not paragraphSpacingPx: a gap of 8.5 stays 8.5 here but is stored as
     * 8 in the Int field.
     */
    val paragraphSpacing: Float get() = paragraphGapPx
    val paddingLeft: Int get() = marginLeftPx
    val paddingRight: Int get() = marginRightPx

    /**
     * The snapshot holds no file descriptors, so no content flags are set.
     */
    override fun describeContents(): Int = 0

    /**
     * Booleans are written as 1 or 0 ints. Adding or reordering a field means changing
     * createFromParcel in the same way.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeFloat(textSizePx)
        dest.writeInt(textColor)
        dest.writeInt(backgroundColor)
        dest.writeFloat(letterSpacing)
        dest.writeFloat(lineHeightPx)
        dest.writeInt(paragraphSpacingPx)
        dest.writeInt(firstLineIndentPx)
        dest.writeInt(marginLeftPx)
        dest.writeInt(marginRightPx)
        dest.writeInt(if (fakeBold) 1 else 0)
        dest.writeFloat(textSkewX)
        dest.writeString(fontFeatureSettings)
        dest.writeInt(if (fullJustify) 1 else 0)
        dest.writeInt(if (useZhLayout) 1 else 0)
        dest.writeInt(indentCount)
        dest.writeFloat(paragraphGapPx)
        dest.writeFloat(indentUnitWidthPx)
        dest.writeInt(if (optimizeRender) 1 else 0)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<TtsReaderAppearanceSnapshot> = SnapshotCreator()

        /** The appearance the native engine would draw with now (its current or default style). */
        fun createDefault(): TtsReaderAppearanceSnapshot = fromCurrentState()

        /**
         * Reads the engine's shared state when called. The result is a fixed copy and does not
         * follow later style changes.
         */
        fun fromCurrentState(): TtsReaderAppearanceSnapshot {
            val textPaint = ChapterProvider.textPaint()
            val baseTextSize = ChapterProvider.baseTextSize()
            val linkColorProvider = LinkColorProvider
            // An empty indent string gives 0. Otherwise the string is measured with the content
            // paint, so two ideographic spaces give twice one indent unit's width.
            val firstLineIndentPx = if (linkColorProvider.hasIndentText()) {
                Layout.getDesiredWidth(linkColorProvider.indentText(), textPaint).toInt()
            } else {
                0
            }

            // With an engine text size of 40, line spacing extra 0.3 and paragraph spacing 0.5,
            // lineHeightPx is 40 × 1.3 = 52. paragraphSpacingPx is (5 × 40 / 10).toInt() = 20. The
            // ×10 in paragraphSpacing() and the /10 here cancel out. textSizePx comes from the
            // paint, while the derived sizes use ChapterProvider.textSize.
            return TtsReaderAppearanceSnapshot(
                textSizePx = textPaint.textSize,
                textColor = linkColorProvider.textColor(),
                backgroundColor = linkColorProvider.backgroundColor(),
                letterSpacing = textPaint.letterSpacing,
                lineHeightPx = baseTextSize * ChapterProvider.lineSpacingScale(),
                paragraphSpacingPx =
                    (ChapterProvider.paragraphSpacing() * baseTextSize / 10f).toInt(),
                firstLineIndentPx = firstLineIndentPx,
                marginLeftPx = ChapterProvider.marginLeft(),
                marginRightPx = ChapterProvider.marginRight(),
                fakeBold = textPaint.isFakeBoldText,
                textSkewX = textPaint.textSkewX,
                fontFeatureSettings = textPaint.fontFeatureSettings,
                fullJustify = linkColorProvider.fullJustify(),
                useZhLayout = linkColorProvider.useZhLayout(),
                indentCount = if (linkColorProvider.hasIndentText())
                    linkColorProvider.indentText().length
                else 0,
                paragraphGapPx = baseTextSize * ChapterProvider.paragraphSpacing() / 10f,
                indentUnitWidthPx = ChapterProvider.indentUnitWidth(),
                optimizeRender = true, // the native engine has no render-optimisation switch
            )
        }
    }

    class SnapshotCreator : Parcelable.Creator<TtsReaderAppearanceSnapshot> {
        /**
         * Reads in exactly the order writeToParcel writes; non-zero ints become true.
         */
        override fun createFromParcel(parcel: Parcel): TtsReaderAppearanceSnapshot {
            return TtsReaderAppearanceSnapshot(
                textSizePx = parcel.readFloat(),
                textColor = parcel.readInt(),
                backgroundColor = parcel.readInt(),
                letterSpacing = parcel.readFloat(),
                lineHeightPx = parcel.readFloat(),
                paragraphSpacingPx = parcel.readInt(),
                firstLineIndentPx = parcel.readInt(),
                marginLeftPx = parcel.readInt(),
                marginRightPx = parcel.readInt(),
                fakeBold = parcel.readInt() != 0,
                textSkewX = parcel.readFloat(),
                fontFeatureSettings = parcel.readString(),
                fullJustify = parcel.readInt() != 0,
                useZhLayout = parcel.readInt() != 0,
                indentCount = parcel.readInt(),
                paragraphGapPx = parcel.readFloat(),
                indentUnitWidthPx = parcel.readFloat(),
                optimizeRender = parcel.readInt() != 0,
            )
        }

        /**
         * Returns an array of nulls that the Parcelable framework fills.
         */
        override fun newArray(size: Int): Array<TtsReaderAppearanceSnapshot?> = arrayOfNulls(size)
    }
}

/** The engine's reading style and layout values under the names this snapshot reads. */
private fun ChapterProvider.textPaint() = contentPaint
/**
 * This is ChapterProvider's text size, which can differ from the content paint's textSize used for
 * textSizePx.
 */
private fun ChapterProvider.baseTextSize() = textSize
/** Line height as a multiple of the text size. */
private fun ChapterProvider.lineSpacingScale() = 1f + lineSpacingExtra
/** Paragraph spacing in tenths of the text size. */
private fun ChapterProvider.paragraphSpacing() = paragraphSpacing * 10f
/**
 * The engine's padding serves as the snapshot's left margin; the right margin is read the same
 * way.
 */
private fun ChapterProvider.marginLeft() = paddingLeft
private fun ChapterProvider.marginRight() = paddingRight
/** Width of one indent character (an ideographic space) in the content paint. */
private fun ChapterProvider.indentUnitWidth() = contentPaint.measureText("\u3000")
/**
 * Only an empty paragraph indent string counts as having no indent.
 */
private fun LinkColorProvider.hasIndentText() = paragraphIndent.isNotEmpty()
private fun LinkColorProvider.indentText() = paragraphIndent
private fun LinkColorProvider.textColor() = textColor
private fun LinkColorProvider.backgroundColor() = bgColor
/**
 * The engine's textJustify setting decides fullJustify.
 */
private fun LinkColorProvider.fullJustify() = textJustify
/** ChapterProvider breaks lines one way; it has no Chinese-layout mode. */
private fun LinkColorProvider.useZhLayout() = false
