/*
 * Holds one OCR sentence selection together: its selection data, the navigator's selection, the
 * view it came from, and its overlay highlights.
 */
package org.readium.adapter.pdfium.navigator

import android.view.View
import org.readium.r2.navigator.Selection
import selection.EnhancedSelectionData

internal data class PdfOcrSentenceSelection(
    val data: EnhancedSelectionData,
    val navigatorSelection: Selection,
    val renderView: View,
    val highlights: List<PdfOcrDecorationOverlayView.Highlight>,
)
