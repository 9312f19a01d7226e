/*
 * Decides whether a book reads like fiction by measuring how much of a chapter-start sample sits
 * inside quotation marks. judgeFromChapterStart walks Readium content elements from the given
 * locator and appends their text only while they stay in the same chapter, until about 3000
 * characters are collected. If nothing is gathered, it falls back to ChapterTextResolver's
 * whole-chapter text cut to 3000 characters. judgeSampledText then counts non-whitespace
 * characters and gets the quoted ones from countQuotedChars, which uses a stack of open quote
 * marks. The book counts as a novel when the ratio reaches 0.1. The object holds only read-only
 * quote tables, so calls share no mutable state.
 */
package com.solviria.app.reader.utils

import app.log.ReaderLogger
import com.solviria.reader.nativ.legado.model.localBook.ChapterTextResolver
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.publication.services.content.Content
import org.readium.r2.shared.publication.services.content.content
import org.readium.r2.shared.publication.txt.chapterIndex
import org.readium.r2.shared.publication.services.content.nextOrNull

/**
 * 判断书籍是否为小说的工具类。
 *
 * 采用「章首采样」策略：从 readChapterIndex 指向的章节起始位置取 3000 字采样文本，
 * 统计其中任意层级引号包裹的字符占比（引号内容全部计入）。
 */
object BookNovelJudge {

    /**
     * 判断结果。
     *
     * @param isNovel 是否判定为小说
     * @param quoteRatio 任意引号包裹字符占比（0~1）
     * @param sampledCharCount 采样文本的非空字符数
     */
    data class JudgeResult(
        val isNovel: Boolean,
        val quoteRatio: Double,
        val sampledCharCount: Int,
    )

    /**
     * One open quote on the stack: the character that will close it, and the index of the opening
     * mark, so the content range starts just after it.
     */
    private data class QuoteMark(
        val closing: Char,
        val startIndex: Int,
    )

    /**
     * Pairs whose opening and closing marks differ, so an opener always pushes and only its
     * matching closer can pop.
     */
    private val curlyQuotePairs = mapOf(
        '“' to '”',
        '‘' to '’',
        '「' to '」',
        '『' to '』',
        '《' to '》',
    )

    /**
     * Straight quotes open and close with the same character, so each occurrence either closes the
     * top mark or opens a new one.
     */
    private val plainQuotePairs = listOf('"', '\'').associateWith { it }

    /**
     * 判断文本是否更像小说。
     *
     * 采样文本中，被任意层级引号包裹的字符总和达到非空字符总数的 10% 则判定为小说。
     *
     * @param sampledText 采样文本
     * @return [JudgeResult]；采样文本为空时返回 null
     */
    fun judgeSampledText(sampledText: String): JudgeResult? {
        // Non-whitespace characters form the denominator; text made only of whitespace gives 0 and
        // returns null, so the ratio never divides by zero.
        val castCount = sampledText.count { !it.isWhitespace() }
        if (castCount <= 0) return null

        val quotedCount = countQuotedChars(sampledText)
        // Example: 他说“你好”。 has 7 non-blank characters, 2 of them inside the quotes, giving about
        // 0.29, which passes the 0.1 threshold.
        val quoteRatio = quotedCount.toDouble() / castCount

        return JudgeResult(
            isNovel = quoteRatio >= 0.1,
            quoteRatio = quoteRatio,
            sampledCharCount = castCount,
        )
    }

    /**
     * 从 chapterStartLocator 所在章节起始位置采样文本并进行判断。
     *
     * 采样起点：chapterStartLocator 自身（即 readChapterIndex 对应的章节起始），
     * 收集 3000 字后取其中被任意层级引号包裹的内容。引号内容全部计入小说字数。
     *
     * @param publication 已打开的 Publication 实例
     * @param chapterStartLocator 当前阅读会话中章节起始位置的 Locator（即 readChapterIndex 对应的 Locator），
     *                             作为采样起点
     */
    suspend fun judgeFromChapterStart(
        publication: Publication,
        chapterStartLocator: Locator,
    ): JudgeResult? {
        val startTime = System.currentTimeMillis()

        // A missing content service or iterator returns null at once, without trying the
        // whole-chapter fallback.
        val content = publication.content(chapterStartLocator) ?: return null
        val iterator = content.iterator() ?: return null

        val targetHref = chapterStartLocator.href
        // May be null; when both this and an element's index are null, matchesChapter compares
        // hrefs instead.
        val targetChapterIndex = chapterStartLocator.locations.chapterIndex

        val builder = StringBuilder()

        // Whole elements are appended, so the sample can run past 3000 characters by up to one
        // element's text.
        while (builder.length < 3000) {
            val element = iterator.nextOrNull() ?: break

            val matches = matchesChapter(
                targetHref = targetHref.toString(),
                targetChapterIndex = targetChapterIndex,
                locator = element.locator,
            )
            // The first element outside the target chapter stops sampling, so a short chapter
            // yields a short sample rather than borrowing the next chapter's text.
            if (!matches) break

            val text = textOf(element).orEmpty()
            if (text.isNotBlank()) builder.append(text)

            if (builder.length >= 3000) break
        }

        // The fallback runs only when the iterated text is blank; a null chapter text becomes
        // empty and leads to the null result below.
        val sampledText = builder.toString()
            .takeIf { it.isNotBlank() }
            ?: ChapterTextResolver.getChapterText(publication, chapterStartLocator)
                ?.take(3000) // ←如果上一步没有采样到，退化为一次性提取整章文本，再截取前 3000 字作为采样依据
            .orEmpty()

        val judgeResult = judgeSampledText(sampledText)
        // Null here means neither source produced a non-whitespace character; it is logged with
        // the elapsed time and the starting locator.
        if (judgeResult == null) {
            ReaderLogger.warn(
                "BookNovelJudge",
                "judgeFromChapterStart: sampled text empty," +
                        " cost=${System.currentTimeMillis() - startTime}ms, locator=${chapterStartLocator.toJSON()}"
            )
            return null
        }

        ReaderLogger.debug(
            "BookNovelJudge",
            "judgeFromChapterStart: cost=${System.currentTimeMillis() - startTime}ms," +
                    " sampledChars=${judgeResult.sampledCharCount}," +
                    " quoteRatio=${judgeResult.quoteRatio}," +
                    " isNovel=${judgeResult.isNovel}"
        )

        return judgeResult
    }

    /**
     * Scans once with a stack, so quotes close innermost first; each close adds the non-whitespace
     * characters between the pair, and marks still open at the end add nothing.
     */
    private fun countQuotedChars(text: String): Int {
        var count = 0
        val quoteStack = ArrayDeque<QuoteMark>()

        text.forEachIndexed { index, char ->
            val plainClosing = plainQuotePairs[char]
            if (plainClosing != null) {
                val last = quoteStack.lastOrNull()
                // A straight quote closes only when the same character is on top of the stack;
                // otherwise, even inside another quote, it opens a new level.
                if (last == null || last.closing != char) {
                    quoteStack.addLast(QuoteMark(closing = char, startIndex = index))
                } else {
                    val opened = quoteStack.removeLast()
                    val contentStart = opened.startIndex + 1
                    val contentEnd = index
                    count += countNonBlank(text, contentStart, contentEnd)
                }
                return@forEachIndexed
            }

            val closingForCurly = curlyQuotePairs[char]
            if (closingForCurly != null) {
                // Curly openers always push, because they never double as closers.
                quoteStack.addLast(QuoteMark(closing = closingForCurly, startIndex = index))
                return@forEachIndexed
            }

            val last = quoteStack.lastOrNull()
            // Only the innermost open mark is checked, so a closer that does not match it is
            // treated as ordinary text.
            if (last != null && last.closing == char) {
                val opened = quoteStack.removeLast()
                val contentStart = opened.startIndex + 1
                val contentEnd = index
                count += countNonBlank(text, contentStart, contentEnd)
            }
        }

        return count
    }

    private fun countNonBlank(
        text: String,
        startInclusive: Int,
        endExclusive: Int,
    ): Int {
        // An empty range, as between two adjacent quote marks, counts zero.
        if (startInclusive >= endExclusive) return 0
        var count = 0
        for (index in startInclusive until endExclusive) {
            if (!text[index].isWhitespace()) count++
        }
        return count
    }

    /**
     * Only text and textual elements yield text; any other element returns null and adds nothing
     * to the sample.
     */
    private fun textOf(element: Content.Element): String? = when (element) {
        is Content.TextElement -> element.text
        is Content.TextualElement -> element.text
        else -> null
    }

    private fun matchesChapter(
        targetHref: String,
        targetChapterIndex: Int?,
        locator: Locator,
    ): Boolean {
        val nextChapterIndex = locator.locations.chapterIndex

        // Hrefs are compared only when both indices are null; otherwise the indices must be equal,
        // so a null on just one side counts as a different chapter.
        return if (targetChapterIndex == null && nextChapterIndex == null) {
            locator.href.toString() == targetHref
        } else {
            targetChapterIndex == nextChapterIndex
        }
    }
}
