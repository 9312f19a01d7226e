/*
 * Passes the newly selected chapter link, repository info and current book id to the novel judge
 * use case. Any failure is logged rather than propagated.
 */
package com.solviria.app.reader.page

import app.log.ReaderLogger
import com.solviria.app.reader.Reader
import org.readium.r2.shared.publication.Link

internal suspend fun ReaderViewModel.judgeNovelForLink(link: Link) {
    // Does nothing until the view model reports ready.
    if (!isReady()) return
    try {
        val useCase = getNovelJudgeUseCaseFor()
        val repo = getRepositoryInfo()
        // The book id is null when no media controller is available.
        val bookId = Reader.getMediaController()?.bookRepository?.bookId
        useCase.onCurrentChapterLinkChanged(repo, link, bookId)
    } catch (t: Throwable) {
        ReaderLogger.error("ReaderViewModel", "currentSelectedCatalogue collect: novel judge failed", t)
    }
}
