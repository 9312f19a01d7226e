/*
 * Builds the reader's ShareBook and ShareInfo models from share-related server responses.
 */
package com.solviria.app.data.model.mapper

import com.solviria.app.core.extensions.orDefault
import com.solviria.app.data.model.dto.response.share.SensitiveBookDto
import com.solviria.app.data.model.dto.response.share.ShareDTO
import com.solviria.app.data.model.dto.response.share.ShareDetailDTO
import com.solviria.app.reader.data.model.share.ShareBook
import com.solviria.app.reader.data.model.share.ShareInfo

/**
 * Missing cover and md5 become empty strings, and title goes through orDefault.
 */
fun ShareDetailDTO.ShareBookDTO.toShareBook(): ShareBook {
    return ShareBook(
        bookId,
        coverUrl ?: "",
        title.orDefault(),
        sourceFileMd5 = sourceFileMd5 ?: ""
    )
}

/**
 * Every field except url comes from the nested info object; the descrption name is used as it
 * stands.
 */
fun ShareDTO.toShareInfo(): ShareInfo {
    return ShareInfo(
        info.shareId,
        info.coverUrl,
        info.title,
        info.descrption,
        url
    )
}

/**
 * Only bookId, title and complianceStatus are set; every other ShareBook field keeps its default.
 */
fun SensitiveBookDto.toShareBook(): ShareBook {
    return ShareBook(
        bookId,
        title = title,
        complianceStatus = complianceStatus
    )
}
