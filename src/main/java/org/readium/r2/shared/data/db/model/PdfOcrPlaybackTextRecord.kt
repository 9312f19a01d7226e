package org.readium.r2.shared.data.db.model

import androidx.room.ColumnInfo

/**
 * One successfully recognised OCR page as the TTS index reads it: its stored TTS profile
 * ([version] and JSON [profile], null until built) and the page row's [timestamp] (updated_at),
 * which a compare-and-set update checks.
 */
data class PdfOcrPlaybackTextRecord(
    @ColumnInfo(name = "page_index") val pageIndex: Int,
    @ColumnInfo(name = "tts_profile_version") val version: Int?,
    @ColumnInfo(name = "tts_profile_json") val profile: String?,
    @ColumnInfo(name = "updated_at") val timestamp: Long,
)
