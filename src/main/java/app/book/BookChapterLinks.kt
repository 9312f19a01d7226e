/*
 * Converts a chapter tree into Readium links that all point at one document href. Each chapter's
 * metadata travels in the link's properties map, and children are converted recursively, so the
 * link tree has the same shape as the chapter tree.
 */
package app.book

import org.readium.r2.shared.publication.Link
import org.readium.r2.shared.publication.Properties
import org.readium.r2.shared.util.Url
import org.readium.r2.shared.util.mediatype.MediaType

fun Chapter.toLink(documentHref: Url): Link =
    Link(
        href = documentHref,
        mediaType = MediaType.XHTML,
        title = title,
        properties = Properties(
            mutableMapOf<String, Any>(
                "chapterId" to id,
                "bookId" to bookId,
                "chapterIndex" to chapterIndex,
                "isPreface" to isPreface,
                "is_generated_without_pattern" to isGeneratedWithoutPattern,
            ).apply {
                // Optional values become keys only when non-null, so a reader of these properties
                // must treat an absent key as unknown rather than as zero.
                wordCount?.let { put("wordCount", it) }
                chapterByteStartOffsetInBook?.let {
                    put("chapterByteStartOffsetInBook", it)
                }
                chapterByteEndOffsetInBook?.let {
                    put("chapterByteEndOffsetInBook", it)
                }
                chapterCharStartOffsetInBook?.let {
                    put("chapterCharStartOffsetInBook", it)
                }
                chapterCharEndOffsetInBook?.let {
                    put("chapterCharEndOffsetInBook", it)
                }
                parentId?.let { put("parentId", it) }
                put("level", level)
            }
        ),

        children = children.toLinks(documentHref = documentHref),
    )

/**
 * Keeps list order, so the links follow the order of the chapters given.
 */
fun List<Chapter>.toLinks(documentHref: Url): List<Link> = map { it.toLink(documentHref = documentHref) }
