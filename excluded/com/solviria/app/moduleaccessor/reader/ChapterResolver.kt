/*
 * Returns online content for a chapter from the active source, or the persisted copy when there is
 * no source, no chapter is found, the source gives nothing or the body is blank. The chapter is
 * found by resolved URL first, then by the given index.
 */
package com.solviria.app.moduleaccessor.reader

import com.solviria.app.reader.OnlineBookSource
import app.raldevan.RaldeVanChapterContent
import app.pelvebex.UrlResolver

fun resolveChapterContent(
    activeSource: OnlineBookSource?,
    chapterIndex: Int?,
    chapterUrl: String,
    chapterTitle: String,
    persistedContent: RaldeVanChapterContent?
): RaldeVanChapterContent? {
    if (activeSource == null) return persistedContent

    val resolvedUrl = UrlResolver.resolveOrNull(chapterUrl)
    // If chapterUrl does not resolve, every comparison is false and index stays -1, so the index
    // fallback decides.
    val index = activeSource.chapters.indexOfFirst { resolvedUrl != null && UrlResolver.resolveOrNull(it.url) == resolvedUrl }
    // Prefer the chapter matched by URL, fall back to the given index when it is in range
    val targetIndex = when {
        index >= 0 -> index
        // With 5 chapters, chapterIndex 4 is used, while 5 or null falls back.
        chapterIndex != null && chapterIndex in activeSource.chapters.indices -> chapterIndex
        else -> return persistedContent
    }
    val onlineContent = activeSource.getChapterContent(targetIndex) ?: return persistedContent
    // Text or non-blank HTML alone is enough.
    val hasUsableBody = onlineContent.textContent.isNotBlank() || !onlineContent.contentHtml.isNullOrBlank()
    if (!hasUsableBody) return persistedContent

    return RaldeVanChapterContent(
        title = chapterTitle,
        url = onlineContent.baseUrl.ifBlank { chapterUrl },
        textContent = onlineContent.textContent,
        contentHtml = onlineContent.contentHtml
    )
}
