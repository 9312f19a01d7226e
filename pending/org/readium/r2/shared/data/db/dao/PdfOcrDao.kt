package org.readium.r2.shared.data.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow
import logging.AppLog
import ocr.PdfOcrBookWithPages
import ocr.PdfOcrPlaybackPageStatus
import org.readium.r2.shared.data.db.entity.PdfOcrDocumentEntity
import org.readium.r2.shared.data.db.entity.PdfOcrPageEntity

@Dao
interface PdfOcrDao {
    @Query("DELETE FROM pdf_ocr_documents WHERE file_path = :filePath")
    suspend fun deleteDocument(filePath: String)

    /**
     * Returns the number of rows changed; 0 means no document row exists for this path.
     */
    @Query(
        """
        UPDATE pdf_ocr_documents
        SET sample_status = :sampleStatus,
            ordered_ocr_model_candidates = :orderedOcrModelCandidates,
            engine_id = :engineId,
            engine_version = :engineVersion,
            config_signature = :configSignature,
            updated_at = :updatedAt
        WHERE file_path = :filePath
        """
    )
    suspend fun updateDocumentSampleResult(
        filePath: String,
        sampleStatus: Int,
        orderedOcrModelCandidates: String,
        engineId: String,
        engineVersion: String,
        configSignature: String,
        updatedAt: Long = System.currentTimeMillis(),
    ): Int

    @Query("DELETE FROM pdf_ocr_pages WHERE file_path = :filePath")
    suspend fun deletePages(filePath: String)

    /**
     * Pages go first so no page row is left pointing at a deleted document.
     */
    suspend fun deleteOcrCache(filePath: String) {
        deletePages(filePath)
        deleteDocument(filePath)
    }

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertPages(pages: List<PdfOcrPageEntity>)

    @Upsert
    suspend fun upsertDocument(document: PdfOcrDocumentEntity)

    /**
     * Pages are only written while their document row still exists, so a cache deleted mid-OCR is
     * not filled again with orphan pages.
     */
    suspend fun upsertPages(pages: List<PdfOcrPageEntity>) {
        val pagesByDocument = pages.groupBy { it.filePath }
        for ((filePath, documentPages) in pagesByDocument) {
            // Reads once per distinct file path; an empty list does no reads and writes nothing.
            val document = getDocument(filePath)
            if (document != null) {
                insertPages(documentPages)
            } else {
                AppLog.warn(
                    "PdfOcrDao: skip %d OCR pages because document cache was removed",
                    documentPages.size,
                )
            }
        }
    }

    @Query("SELECT * FROM pdf_ocr_documents WHERE file_path = :filePath LIMIT 1")
    suspend fun getDocument(filePath: String): PdfOcrDocumentEntity?

    // Only applies when the page still has the state that was read before.
    @Query(
        """
        UPDATE pdf_ocr_pages
        SET profile_version = :profileVersion,
            profile_json = :profileJson
        WHERE file_path = :filePath
            AND page_index = :pageIndex
            AND updated_at = :expectedPageUpdatedAt
            AND IFNULL(profile_version, -1) = IFNULL(:expectedProfileVersion, -1)
            AND IFNULL(profile_json, '') = :expectedProfileJson
        """
    )
    /**
     * Returns the number of rows changed; 0 means the page changed since it was read, so the
     * caller must read it again before retrying.
     */
    suspend fun updateDocumentProfileIfUnchanged(
        filePath: String,
        pageIndex: Int,
        profileVersion: Int,
        profileJson: String,
        expectedPageUpdatedAt: Long,
        expectedProfileVersion: Int?,
        expectedProfileJson: String,
    ): Int

    /**
     * Document and pages are read in one transaction so both come from the same state.
     */
    @Transaction
    @Query("SELECT * FROM pdf_ocr_documents WHERE file_path = :filePath LIMIT 1")
    suspend fun getDocumentWithPages(filePath: String): PdfOcrBookWithPages?

    @Query("SELECT * FROM pdf_ocr_pages WHERE file_path = :filePath AND page_index = :pageIndex LIMIT 1")
    suspend fun getPage(filePath: String, pageIndex: Int): PdfOcrPageEntity?

    @Query(
        """
        SELECT page_index, model_version, char_count, ocr_confidence
        FROM pdf_ocr_pages
        WHERE file_path = :filePath
        ORDER BY page_index ASC
        """
    )
    /**
     * Rows come back in ascending page order; pages without OCR rows are simply absent.
     */
    suspend fun getOcrPageStatuses(filePath: String): List<PdfOcrPlaybackPageStatus>

    @Query("SELECT book_fingerprint FROM pdf_ocr_documents WHERE file_path = :filePath LIMIT 1")
    suspend fun getDocumentFingerprint(filePath: String): String?

    @Query("SELECT * FROM pdf_ocr_documents WHERE file_path = :filePath")
    fun observeDocument(filePath: String): Flow<PdfOcrDocumentEntity?>
}
