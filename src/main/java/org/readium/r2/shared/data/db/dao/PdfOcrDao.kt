/*
 * Room data access for the PDF OCR cache, keyed by file path: one document row plus one row per
 * page. Page writes go through upsertPages, which stores pages only while their document row
 * exists. deleteOcrCache removes pages and then the document in one transaction.
 * updatePageIfUnchanged is a compare-and-set write: the caller reads a page, then passes back the
 * values it saw, and a result of 0 means the row changed or vanished in between.
 */
package org.readium.r2.shared.data.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow
import logging.AppLog
import org.readium.r2.shared.data.db.model.PdfOcrPlaybackTextRecord
import org.readium.r2.shared.data.db.model.PdfOcrPlaybackTextStatsRecord
import org.readium.r2.shared.data.db.entity.PdfOcrDocumentEntity
import org.readium.r2.shared.data.db.entity.PdfOcrPageEntity

@Dao
interface PdfOcrDao {
    @Query("DELETE FROM pdf_ocr_documents WHERE file_path = :filePath")
    suspend fun deleteDocument(filePath: String)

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
    /**
     * Only updates an existing document and returns the rows changed, so 0 means nothing is cached
     * for the path; updatedAt defaults to the call time.
     */
    suspend fun updateDocumentSampleResult(
        filePath: String,
        sampleStatus: Int,
        orderedOcrModelCandidates: String?,
        engineId: String?,
        engineVersion: String?,
        configSignature: String?,
        updatedAt: Long = System.currentTimeMillis(),
    ): Int

    @Query("DELETE FROM pdf_ocr_pages WHERE file_path = :filePath")
    suspend fun deletePages(filePath: String)

    /**
     * Both deletes run in one transaction, so either both take effect or neither does.
     */
    @Transaction
    suspend fun deleteOcrCache(filePath: String) {
        deletePages(filePath)
        deleteDocument(filePath)
    }

    /**
     * A page row that conflicts on a key replaces the stored row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertPages(pages: List<PdfOcrPageEntity>)

    @Upsert
    suspend fun upsertDocument(document: PdfOcrDocumentEntity)

    @Transaction
    suspend fun upsertPages(pages: List<PdfOcrPageEntity>) {
        val pagesByDocument = pages.groupBy { it.filePath }
        for ((filePath, documentPages) in pagesByDocument) {
            // Pages whose document is gone are skipped, so no page rows are written without a
            // document. For example, with pages for paths A and B and only A's document stored,
            // A's pages are inserted and B's count is logged.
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
        SET tts_profile_version = :profileVersion,
            tts_profile_json = :profileJson
        WHERE file_path = :filePath
            AND page_index = :pageIndex
            AND updated_at = :expectedPageUpdatedAt
            AND tts_profile_version IS :expectedProfileVersion
            AND tts_profile_json IS :expectedProfileJson
        """
    )
    /**
     * SQL IS matches NULL with NULL where = would not, so a null expected value succeeds only
     * while the column is still null.
     */
    suspend fun updatePageIfUnchanged(
        filePath: String,
        pageIndex: Int,
        profileVersion: Int,
        profileJson: String,
        expectedPageUpdatedAt: Long,
        expectedProfileVersion: Int?,
        expectedProfileJson: String?,
    ): Int

    /**
     * Counts the successfully recognised pages (status 2) and their text characters.
     */
    @Query(
        """
        SELECT COUNT(*) AS successful_page_count,
               COALESCE(SUM(LENGTH(COALESCE(text, ''))), 0) AS successful_text_char_count
        FROM pdf_ocr_pages
        WHERE file_path = :filePath AND status = 2
        """
    )
    /**
     * COALESCE counts a null text as 0 characters and gives 0 when no page matches. For example,
     * texts "ab" and null yield 2 pages and 2 characters.
     */
    suspend fun getDocumentWithPages(filePath: String): PdfOcrPlaybackTextStatsRecord

    @Query("SELECT * FROM pdf_ocr_pages WHERE file_path = :filePath AND page_index = :pageIndex LIMIT 1")
    suspend fun getPage(filePath: String, pageIndex: Int): PdfOcrPageEntity?

    @Query(
        """
        SELECT page_index, tts_profile_version, tts_profile_json, updated_at
        FROM pdf_ocr_pages
        WHERE file_path = :filePath AND status = 2
        ORDER BY page_index ASC
        """
    )
    /**
     * Rows come back in ascending page order; pages not recognised successfully are absent.
     */
    suspend fun getOcrPageStatuses(filePath: String): List<PdfOcrPlaybackTextRecord>

    // The language of the first successfully recognised page that has one.
    @Query("SELECT language FROM pdf_ocr_pages WHERE file_path = :filePath AND status = 2 AND language IS NOT NULL AND language != '' ORDER BY page_index ASC LIMIT 1")
    suspend fun getDocumentFingerprint(filePath: String): String?

    @Query("SELECT * FROM pdf_ocr_documents WHERE file_path = :filePath")
    fun observeDocument(filePath: String): Flow<PdfOcrDocumentEntity?>
}
