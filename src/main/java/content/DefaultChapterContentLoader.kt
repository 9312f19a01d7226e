/*
 * Reads only the chapter's slice of the book file by seeking to its stored byte offsets, so the
 * whole book is never loaded. A missing start offset means the file start, and a missing or
 * unknown charset name falls back to UTF-8.
 */
package content

import app.book.Chapter
import data.TxtBookData
import java.io.RandomAccessFile
import java.nio.charset.Charset

/**
 * Decodes the chapter's byte range [chapterByteStartOffsetInBook, chapterByteEndOffsetInBook) of
 * the book file with the book's charset. Text found before the first title (beforeTitleContent)
 * opens the chapter.
 */
class DefaultChapterContentLoader : ChapterContentLoader {

    override fun getContent(data: TxtBookData, chapter: Chapter, removeTitle: Boolean): String {
        val start = chapter.chapterByteStartOffsetInBook ?: 0L
        val end = (chapter.chapterByteEndOffsetInBook ?: data.file.length()).coerceAtMost(data.file.length())
        // An empty or inverted range yields just the pre-title text, for example when the end
        // offset is capped at the file length below the start.
        if (end <= start) return chapter.beforeTitleContent
        val bytes = ByteArray((end - start).toInt())
        RandomAccessFile(data.file, "r").use { raf ->
            raf.seek(start)
            raf.readFully(bytes)
        }
        val charset = runCatching { Charset.forName(data.book.charsetName ?: "UTF-8") }.getOrDefault(Charsets.UTF_8)
        var text = String(bytes, charset).removePrefix("\uFEFF")
        if (removeTitle && chapter.title.isNotBlank()) {
            val trimmed = text.trimStart()
            // The title is cut only when the text opens with it after leading whitespace;
            // otherwise that whitespace stays until the line-break trim below.
            if (trimmed.startsWith(chapter.title)) text = trimmed.substring(chapter.title.length)
        }
        text = text.trimStart('\r', '\n')
        return if (chapter.beforeTitleContent.isBlank()) text else chapter.beforeTitleContent + "\n" + text
    }
}
