/*
 * Fetches the cached OCR page row for one publication and page index through the SDK singleton's
 * OCR DAO.
 */
package org.readium.adapter.pdfium.navigator

import org.readium.r2.shared.data.db.entity.PdfOcrPageEntity
import org.readium.r2.shared.sdk.ReadiumSdk

internal class DecorationPageLookup {
    suspend operator fun invoke(
        publicationId: String,
        pageIndex: Int,
    ): PdfOcrPageEntity? {
        return ReadiumSdk.getInstance().database.pdfOcrDao().getPage(publicationId, pageIndex)
    }
}
