package org.readium.r2.shared.data.db.model

import androidx.room.ColumnInfo

/** Count of successfully recognised OCR pages of a document and the characters of their text. */
data class PdfOcrPlaybackTextStatsRecord(
    @ColumnInfo(name = "successful_page_count") val successfulPageCount: Int,
    @ColumnInfo(name = "successful_text_char_count") val successfulTextCharCount: Long,
)
