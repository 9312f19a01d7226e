/*
 * Per-PDF OCR state for the Room table "pdf_ocr_documents", keyed by a unique file path: page
 * count, sampling progress, candidate OCR models, engine identity and a configuration signature.
 * sampleStatus is a plain Int column whose values come from the nested SampleStatus constants.
 */
package org.readium.r2.shared.data.db.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * PDF 文档级 OCR 状态与配置。
 */
@Entity(
    tableName = PdfOcrDocumentEntity.TABLE_NAME,
    indices = [
        Index(value = [PdfOcrDocumentEntity.COLUMN_FILE_PATH], unique = true),
        Index(value = [PdfOcrDocumentEntity.COLUMN_UPDATED_AT])
    ]
)
/**
 * createdAt and updatedAt take the clock when the object is built, not when the row is written,
 * while their SQL defaults are 0. A data class copy() keeps the old updatedAt unless a new one is
 * passed.
 */
data class PdfOcrDocumentEntity(
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(COLUMN_ID)
    val id: Long = 0L,

    @ColumnInfo(COLUMN_FILE_PATH)
    val filePath: String,

    /**
     * PDF 总页数。
     */
    @ColumnInfo(COLUMN_PAGE_COUNT)
    val pageCount: Int,

    /**
     * 自动采样状态，取值见 [SampleStatus]。
     */
    @ColumnInfo(COLUMN_SAMPLE_STATUS, defaultValue = "0")
    val sampleStatus: Int = SampleStatus.PENDING,

    @ColumnInfo(COLUMN_ORDERED_OCR_MODEL_CANDIDATES, defaultValue = "")
    val orderedOcrModelCandidates: String? = null,

    @ColumnInfo(COLUMN_ENGINE_ID, defaultValue = "")
    val engineId: String? = null,

    @ColumnInfo(COLUMN_ENGINE_VERSION, defaultValue = "")
    val engineVersion: String? = null,

    /**
     * 该文档 OCR 配置签名。
     */
    @ColumnInfo(COLUMN_CONFIG_SIGNATURE, defaultValue = "")
    val configSignature: String? = null,

    @ColumnInfo(COLUMN_CREATED_AT, defaultValue = "0")
    val createdAt: Long = System.currentTimeMillis(),

    @ColumnInfo(COLUMN_UPDATED_AT, defaultValue = "0")
    val updatedAt: Long = System.currentTimeMillis()
) {
    /**
     * These codes are stored as raw integers. PENDING is 0, matching the column default, so a row
     * that gets the SQL default reads as pending.
     */
    object SampleStatus {
        const val PENDING = 0
        const val SAMPLING = 1
        const val SUPPORTED = 2
        const val UNSUPPORTED = 3
        const val FAILED = 4
    }

    companion object {
        const val TABLE_NAME = "pdf_ocr_documents"
        const val COLUMN_ID = "id"
        const val COLUMN_FILE_PATH = "file_path"
        const val COLUMN_PAGE_COUNT = "page_count"
        const val COLUMN_SAMPLE_STATUS = "sample_status"
        const val COLUMN_ORDERED_OCR_MODEL_CANDIDATES = "ordered_ocr_model_candidates"
        const val COLUMN_ENGINE_ID = "engine_id"
        const val COLUMN_ENGINE_VERSION = "engine_version"
        const val COLUMN_CONFIG_SIGNATURE = "config_signature"
        const val COLUMN_CREATED_AT = "created_at"
        const val COLUMN_UPDATED_AT = "updated_at"
    }
}
