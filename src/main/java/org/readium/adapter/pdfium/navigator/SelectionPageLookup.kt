/*
 * Fetches one cached OCR page row through the SDK singleton's OCR DAO, passing the publication id
 * by name as the DAO's filePath argument.
 */
package org.readium.adapter.pdfium.navigator

import org.readium.r2.shared.data.db.entity.PdfOcrPageEntity
import org.readium.r2.shared.sdk.ReadiumSdk

/**
 * Reads the cached OCR page for a single [pageIndex].
 */
internal class SelectionPageLookup {
    suspend operator fun invoke(
        publicationId: String,
        pageIndex: Int,
    ): PdfOcrPageEntity? {
        return ReadiumSdk.getInstance().database.pdfOcrDao()
            .getPage(filePath = publicationId, pageIndex = pageIndex)
    }
}
