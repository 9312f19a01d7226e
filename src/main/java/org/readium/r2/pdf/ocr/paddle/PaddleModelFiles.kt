/*
 * Holds the detector, recognizer and labels files the native engine loads.
 */
package org.readium.r2.pdf.ocr.paddle

import java.io.File

internal data class PaddleModelFiles(
    val detector: File,
    val recognizer: File,
    val labels: File
)
