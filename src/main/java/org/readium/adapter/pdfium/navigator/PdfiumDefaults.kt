package org.readium.adapter.pdfium.navigator

import org.readium.r2.navigator.preferences.ReadingProgression

/**
 * Default presentation parameters for PDF rendering: page spacing and reading progression.
 */
data class PdfiumDefaults(
    val pageSpacing: Double? = null,
    val readingProgression: ReadingProgression? = null,
)
