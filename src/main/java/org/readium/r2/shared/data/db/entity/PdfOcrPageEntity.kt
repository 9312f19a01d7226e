/*
 * Describes the OCR result for one page of a PDF file: the recognized text, language, model,
 * layout JSON, text-to-speech profile, page size, a status code from OcrStatus and an update time,
 * with a column-name constant in the pdf_ocr_pages table for each property.
 */
package org.readium.r2.shared.data.db.entity

/**
 * Every field except filePath and pageIndex is optional; status starts at PENDING, and updatedAt
 * is read from the clock at construction, so copy() keeps the old time unless it is passed again.
 */
data class PdfOcrPageEntity(
    val filePath: String,
    val pageIndex: Int,
    val text: String? = null,
    val language: String? = null,
    val recognizerModel: String? = null,
    val boundingBoxesJson: String? = null,
    val ttsProfileVersion: Int? = null,
    val ttsProfileJson: String? = null,
    val pageWidth: Float? = null,
    val pageHeight: Float? = null,
    val status: Int = 0,
    val errorMessage: String? = null,
    val updatedAt: Long = System.currentTimeMillis(),
) {
    /**
     * These are the integer codes stored in status.
     */
    object OcrStatus {
        const val PENDING = 0
        const val PROCESSING = 1
        const val SUCCESS = 2
        const val EMPTY = 3
        const val FAILED = 4
    }

    /**
     * Each of the 13 properties has one column constant, named in snake_case.
     */
    companion object {
        const val TABLE_NAME = "pdf_ocr_pages"

        const val COLUMN_FILE_PATH = "file_path"

        const val COLUMN_PAGE_INDEX = "page_index"

        const val COLUMN_TEXT = "text"

        const val COLUMN_LANGUAGE = "language"

        const val COLUMN_RECOGNIZER_MODEL = "recognizer_model"

        const val COLUMN_BOUNDING_BOXES_JSON = "bounding_boxes_json"

        const val COLUMN_TTS_PROFILE_VERSION = "tts_profile_version"

        const val COLUMN_TTS_PROFILE_JSON = "tts_profile_json"

        const val COLUMN_PAGE_WIDTH = "page_width"

        const val COLUMN_PAGE_HEIGHT = "page_height"

        const val COLUMN_STATUS = "status"

        const val COLUMN_ERROR_MESSAGE = "error_message"

        const val COLUMN_UPDATED_AT = "updated_at"
    }
}
