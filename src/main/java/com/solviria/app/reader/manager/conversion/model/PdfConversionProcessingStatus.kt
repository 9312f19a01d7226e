/*
 * Maps server status strings to PDF conversion stages, falling back to Unknown.
 */
package com.solviria.app.reader.manager.conversion.model

enum class PdfConversionProcessingStatus(val serverValue: String) {
    WaitingParse("waiting_parse"),
    ParsingPdf("parsing_pdf"),
    GeneratingEpub("generating_epub"),
    Unknown("")
    ;

    companion object {
        /**
         * Null or unrecognised values yield Unknown.
         */
        fun fromServerValue(value: String?): PdfConversionProcessingStatus = entries.find { it.serverValue == value } ?: Unknown
    }
}
