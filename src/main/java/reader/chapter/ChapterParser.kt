/*
 * Declares how a file, decoded with a given charset, is split into chapters and returned with a
 * total word count, possibly throwing IOException.
 */
package reader.chapter

import app.book.Chapter
import java.io.File
import java.io.IOException
import java.nio.charset.Charset
import java.util.regex.Pattern

/**
 * 章节解析器接口：按给定的 [Pattern] 从文件中解析章节。
 */
interface ChapterParser {
    data class ParseResult(
        val chapters: List<Chapter>,
        val totalWordCount: Long
    )

    @Throws(IOException::class)
    fun parseChapters(file: File, charset: Charset, pattern: Pattern?): ParseResult
}
