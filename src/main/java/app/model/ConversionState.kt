/*
 * Sealed set of conversion results: progress, refusal or failure with a text, success with the
 * converted URL, and PDF processing with a status and optional current and total counts.
 */
package app.model

import com.solviria.app.reader.manager.conversion.model.PdfConversionProcessingStatus

sealed class ConversionState {
    data class Converting(val progress: Int) : ConversionState()
    data class Illegal(val message: String) : ConversionState()
    data class Forbid(val reason: String) : ConversionState()
    data class Fail(val message: String) : ConversionState()
    data class Success(val convertedUrl: String) : ConversionState()
    data class PdfConversionProcessing(
        val status: PdfConversionProcessingStatus,
        val current: Int?,
        val total: Int?,
    ) : ConversionState()
}
