/*
 * Holds optional PDFium navigator preferences that can be serialized; construction validates the
 * values, and plus merges two sets field by field.
 */
package org.readium.adapter.pdfium.navigator

import kotlinx.serialization.Serializable
import org.readium.r2.navigator.preferences.Axis
import org.readium.r2.navigator.preferences.Color
import org.readium.r2.navigator.preferences.Configurable
import org.readium.r2.navigator.preferences.Fit
import org.readium.r2.navigator.preferences.ReadingProgression

@Serializable
public data class PdfiumPreferences(
    val fit: Fit? = null,
    val pageSpacing: Double? = null,
    val readingProgression: ReadingProgression? = null,
    val scrollAxis: Axis? = null,
    val backgroundColor: Color? = null,
    val selectionBackgroundColor: Color? = null,
) : Configurable.Preferences<PdfiumPreferences> {

    init {
        // Fit accepts only CONTAIN and WIDTH, and any other value makes require throw
        // IllegalArgumentException; a negative pageSpacing does the same, while zero passes.
        require(fit == null || fit in listOf(Fit.CONTAIN, Fit.WIDTH))
        require(pageSpacing == null || pageSpacing >= 0.0)
    }

    /**
     * Right-hand values win where they are non-null: {fit=WIDTH, pageSpacing=8} + {fit=CONTAIN,
     * pageSpacing=null} gives fit CONTAIN and pageSpacing 8.
     */
    override operator fun plus(other: PdfiumPreferences): PdfiumPreferences =
        PdfiumPreferences(
            fit = other.fit ?: fit,
            pageSpacing = other.pageSpacing ?: pageSpacing,
            readingProgression = other.readingProgression ?: readingProgression,
            scrollAxis = other.scrollAxis ?: scrollAxis,
            backgroundColor = other.backgroundColor ?: backgroundColor,
            selectionBackgroundColor = other.selectionBackgroundColor
                ?: selectionBackgroundColor,
        )
}
