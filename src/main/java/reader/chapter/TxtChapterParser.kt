package reader.chapter

import android.content.Context
import java.io.File
import java.io.FileInputStream
import java.nio.charset.Charset
import java.util.regex.Pattern
import kotlin.math.min
import app.book.Chapter
import app.text.AppLog
import text.BomDetector
import text.TitleTools

/**
 * Splits a plain-text book into chapters and records each chapter's start and end as byte offsets
 * and as character offsets in the file. Sizes are in bytes: bufferSize is the read block,
 * maxLengthWithToc is the largest span allowed between two accepted titles, and maxLengthWithNoToc
 * is the piece size for fixed splitting. minChapterTitleDistance and minPrefaceLengthForNewChapter
 * are counted in decoded characters.
 */
class TxtChapterParser(
    private val context: Context,
    private val bufferSize: Int = 512000,     // 每次读取 500K 内存进行计算
    private val splitLongChapter: Boolean = true, // 是否拆分超长章节
    private val maxLengthWithToc: Int = 100 * 1024,       // 目录章节的最大长度
    private val maxLengthWithNoToc: Int = 40 * 1024,         // 无目录情况按每 40K 拆分
    private val addPrefaceIfMissing: Boolean = true,      // 是否添加序章（如果第一个章节前面有文字）
    private val minChapterTitleDistance: Int = 100,        // 最小章节名称距离（与上个章节名称的字符偏移量）
    private val minPrefaceLengthForNewChapter: Int = 150       // 如果preface大于此长度，则当做一个新的章节
) : ChapterParser {

    companion object

    /**
     * Indices are 0-based and follow list order. The method runs last, so any pieces inserted by
     * splitting get their own indices too.
     */
    private fun numberChapters(chapters: MutableList<Chapter>) {
        chapters.forEachIndexed { index, chapter -> chapter.chapterIndex = index }
    }

    private fun buildChapterTitle(content: String, blockPos: Int, chapterPos: Int): String {
        return ""
    }

    /**
     * Cuts the bytes from startOffset up to endOffset into pieces of roughly maxLengthWithNoToc
     * bytes, each ending just before a newline. It is used for the whole book when there is no
     * usable pattern, and by parseChapters to break one overlong chapter into pieces. When
     * startOffset is not zero, the character offsets it returns are relative to startOffset, and
     * the caller has to shift them.
     */
    private fun parseWithoutPattern(
        file: File,
        charset: Charset,
        startOffset: Long = 0L,
        endOffset: Long = Long.MAX_VALUE,
        needCompleteBookChapters: Boolean = false
    ): ChapterParser.ParseResult {
        AppLog.i("parseChaptersWithoutPattern: start parsing file=${file.name}, charset=$charset, fileStart=$startOffset, fileEnd=$endOffset")

        val chapters = mutableListOf<Chapter>()
        // curOffset is the file byte offset of buffer index 0, including any bytes carried over at
        // the front of the buffer.
        var curOffset = startOffset
        var blockPos = 0       // 块的下标
        var curCharOffset = 0L // 字符偏移
        var chapterPos = 0
        // Counts characters, not bytes. The tail-merge step uses it as the base for the last
        // piece's wordCount.
        var lastChapterContentLength = 0 // 记录最后一个章节的内容长度
        var remainLength = 0 // 缓冲区开头尚未分章的字节数
        var wordCount = 0L

        FileInputStream(file).use { fis ->
            val buffer = ByteArray(bufferSize)

            // 处理开头是否带有 BOM，不带 BOM 时保留已读取的 3 个字节
            if (curOffset == 0L) {
                // The BOM check runs only when parsing starts at the beginning of the file.
                // Sub-range calls skip straight to their offset.
                fis.read(buffer, 0, 3)
                if (BomDetector.hasBom(buffer)) {
                    AppLog.i("parseChaptersWithoutPattern: has BOM")
                    curOffset = 3L
                    curCharOffset = 1L   // BOM 的 U+FEFF 视为 1 个字符
                } else {
                    AppLog.i("parseChaptersWithoutPattern: no BOM")
                    // The 3 bytes just read are plain text, so they stay at the front of the
                    // buffer and the next read appends after them.
                    remainLength = 3
                }
            } else {
                // In this case curCharOffset stays 0, so the character offsets produced here count
                // from startOffset rather than from the beginning of the book.
                fis.skip(curOffset)  // 跳过 BOM 或已解析内容部分
                AppLog.i("parseChaptersWithoutPattern: skipped to fileStart=$curOffset")
            }

            // 开始读取文件
            while (true) {
                // Bytes held at the front of the buffer already count toward endOffset. For
                // example, curOffset 1000, remainLength 200 and endOffset 5000 allow 3800 more
                // bytes.
                val toRead = endOffset - curOffset - remainLength
                if (toRead <= 0L) break
                // The read is capped both by the free space after the held bytes and by toRead, so
                // no byte past endOffset ever enters the buffer.
                val readLength = fis.read(buffer, remainLength, min((bufferSize - remainLength).toLong(), toRead).toInt())
                if (readLength <= 0) break

                blockPos++
                AppLog.i("parseChaptersWithoutPattern: read blockPos=$blockPos, readLength=$readLength, curOffset=$curOffset, curCharOffset=$curCharOffset")

                // 缓冲区中的总长度
                var totalLength = readLength + remainLength
                var leftLength = totalLength
                var startPos = 0
                // chapterPos restarts in every block, so it numbers pieces within the current
                // block only.
                chapterPos = 0
                // Pieces are cut only while more than maxLengthWithNoToc bytes remain. Each cut
                // leaves a positive remainder, so the loop always ends in the else branch, which
                // carries the short tail over to the next read.
                while (leftLength > 0) {
                    chapterPos++
                    if (leftLength > maxLengthWithNoToc) {
                        // 寻找终止换行符
                        var endLinePos = startPos + maxLengthWithNoToc
                        // Scans forward from the nominal cut point to the next '\n'. The newline
                        // itself becomes the first byte of the following piece.
                        while (endLinePos < totalLength && buffer[endLinePos] != '\n'.code.toByte()) {
                            endLinePos++
                        }
                        // With no newline before the end of the buffer, the piece is cut at
                        // exactly maxLengthWithNoToc bytes. For example, startPos 0 gives a
                        // 40960-byte piece.
                        if (endLinePos == totalLength) { // 没有找到换行符
                            endLinePos = min(totalLength, startPos + maxLengthWithNoToc)
                        }
                        val chapterLength = endLinePos - startPos
                        val chapterContent = String(buffer, startPos, chapterLength, charset)
                        // wordCount and the character offsets count decoded characters. The byte
                        // offsets count raw bytes, so the two can differ for multi-byte charsets.
                        wordCount += chapterContent.length
                        lastChapterContentLength = chapterContent.length
                        val chapter = Chapter()
                        chapter.title = buildChapterTitle(chapterContent, blockPos, chapterPos)
                        chapter.isPreface = true
                        // Pieces are contiguous: each one starts at the previous piece's byte end,
                        // and only the first starts at curOffset.
                        chapter.chapterByteStartOffsetInBook = chapters.lastOrNull()?.chapterByteEndOffsetInBook ?: curOffset
                        chapter.chapterByteEndOffsetInBook = chapter.chapterByteStartOffsetInBook!! + endLinePos - startPos
                        chapter.chapterCharStartOffsetInBook = curCharOffset
                        chapter.chapterCharEndOffsetInBook = chapterContent.length + curCharOffset
                        chapter.wordCount = chapterContent.length
                        curCharOffset += chapterContent.length
                        chapters.add(chapter)
                        val preview = chapterContent.take(20).replace("\n", "\\n")
                        AppLog.i("parseChaptersWithoutPattern: created chapter title='${chapter.title}', preview='${preview}...', byteStart=${chapter.chapterByteStartOffsetInBook}, byteEnd=${chapter.chapterByteEndOffsetInBook}, charStart=${chapter.chapterCharStartOffsetInBook}, charEnd=${chapter.chapterCharEndOffsetInBook}, wordCount=${chapter.wordCount}")
                        startPos = endLinePos
                        // startPos moves to the newline position, so the next piece starts there
                        // and no byte is dropped between pieces.
                        leftLength -= chapterLength
                    } else {
                        // 不足 maxLength 的剩余部分移到缓冲区开头
                        val consumedLength = totalLength - leftLength
                        // Moves the unsplit tail to index 0 so the next read appends after it.
                        buffer.copyInto(buffer, 0, consumedLength, totalLength)
                        remainLength = leftLength
                        leftLength = 0
                        // totalLength is reduced to the bytes actually handed out, so curOffset
                        // advances only past those bytes. For example, with 512000 bytes in the
                        // buffer and 491600 consumed, curOffset grows by 491600 and remainLength
                        // becomes 20400.
                        totalLength = consumedLength
                    }
                }

                curOffset += totalLength
                AppLog.i("parseChaptersWithoutPattern: finished blockPos=$blockPos, curOffset=$curOffset, curCharOffset=$curCharOffset")
            }

            // 计算 wordCount
            val lastChapterContent = String(buffer, 0, remainLength, charset)
            wordCount += lastChapterContent.length
            // A tail of at most 100 bytes is appended to the last piece, provided a piece exists.
            // Otherwise the tail becomes its own piece, even when no earlier piece was made.
            if (remainLength <= 100 && chapters.isNotEmpty()) {
                // 剩余内容较少时并入最后一章
                val chapter = chapters.lastOrNull()
                if (chapter != null) {
                    chapter.chapterByteEndOffsetInBook = chapter.chapterByteEndOffsetInBook!! + remainLength
                    // The merged piece's count is the previous piece's character count plus the
                    // tail's character count.
                    chapter.wordCount = lastChapterContentLength + lastChapterContent.length
                    chapter.chapterCharEndOffsetInBook = chapter.chapterCharEndOffsetInBook!! + lastChapterContent.length
                    AppLog.i("parseChaptersWithoutPattern: updated last chapter end, byteEnd=${chapter.chapterByteEndOffsetInBook}, charEnd=${chapter.chapterCharEndOffsetInBook}, wordCount=${chapter.wordCount}")
                }
            } else {
                // 否则作为新的最后一章
                val chapter = Chapter()
                chapter.title = buildChapterTitle(lastChapterContent, blockPos, chapterPos)
                chapter.isPreface = true
                // The tail piece starts where the last piece ended, or at curOffset when no piece
                // was cut.
                chapter.chapterByteStartOffsetInBook = chapters.lastOrNull()?.chapterByteEndOffsetInBook ?: curOffset
                chapter.chapterByteEndOffsetInBook = chapter.chapterByteStartOffsetInBook!! + remainLength
                chapter.chapterCharStartOffsetInBook = curCharOffset
                chapter.chapterCharEndOffsetInBook = curCharOffset + lastChapterContent.length
                chapter.wordCount = lastChapterContent.length
                chapters.add(chapter)
                val preview = lastChapterContent.take(20).replace("\n", "\\n")
                AppLog.i("parseChaptersWithoutPattern: created last chapter title='${chapter.title}', preview='${preview}...', byteStart=${chapter.chapterByteStartOffsetInBook}, byteEnd=${chapter.chapterByteEndOffsetInBook}, charStart=${chapter.chapterCharStartOffsetInBook}, charEnd=${chapter.chapterCharEndOffsetInBook}, wordCount=${chapter.wordCount}")
            }
        }

        // Split calls from parseChapters leave numbering to that method, which numbers the
        // combined list once at the end.
        if (needCompleteBookChapters) {
            numberChapters(chapters)
        }
        AppLog.i("parseChaptersWithoutPattern: finished parsing, totalWordCount=$wordCount, totalChapters=${chapters.size}")
        return ChapterParser.ParseResult(chapters, wordCount)
    }

    /**
     * Reads the file in blocks that end on a line boundary, runs the pattern over each decoded
     * block, and treats each accepted match as the start of a chapter. A chapter's range starts at
     * its title, so the title text belongs to the chapter. Chapters longer than maxLengthWithToc
     * bytes are re-read through parseWithoutPattern and split into numbered pieces. With no
     * pattern, or with no accepted match at all, the whole book goes through fixed-size splitting
     * instead.
     */
    override fun parseChapters(file: File, charset: Charset, pattern: Pattern?): ChapterParser.ParseResult {
        AppLog.i("parseChapters: start parsing file=${file.name}, charset=$charset, pattern=${pattern?.pattern()}")
        if (pattern != null && !pattern.pattern().isNullOrEmpty()) {

            val chapters = mutableListOf<Chapter>()
            // curOffsetByte and curOffsetChar are the positions in the book of buffer index 0 for
            // the block being processed.
            var curOffsetByte = 0L
            var curOffsetChar = 0L
            var readCharLength = 0   // 缓冲区开头保留的上一块剩余字节数
            // Characters seen so far for the chapter that is still open, possibly gathered across
            // several blocks.
            var lastChapterWordCount = 0
            var totalWordCount = 0L

            FileInputStream(file).use { fis ->
                val buffer = ByteArray(bufferSize)
                // 首先判断文件开头是否为 BOM
                fis.read(buffer, 0, 3)
                if (!BomDetector.hasBom(buffer)) {  // 没有 BOM
                    AppLog.i("parseChapters: no BOM")
                    readCharLength = 3				// 保留已读取的 3 个字节
                } else {
                    AppLog.i("parseChapters: has BOM")
                    curOffsetByte = 3L				// BOM 正好是 3 字节
                    // The BOM decodes to one character, U+FEFF, so character offsets start at 1
                    // when it is skipped.
                    curOffsetChar = 1L
                }

                // 读取文件内容
                while (true) {
                    val readLength = fis.read(buffer, readCharLength, bufferSize - readCharLength)
                    // The loop stops only when the read yields nothing and no carried-over bytes
                    // remain. A tail held back from a full buffer is still processed once more
                    // after the end of the file.
                    if (readLength <= 0 && readCharLength == 0) break

                    AppLog.i("parseChapters: read block size=$readLength, bufferStart=$readCharLength, curOffset=$curOffsetByte, curCharOffset=$curOffsetChar")
                    // maxOf turns the -1 returned at end of stream into 0.
                    val totalLength = readCharLength + maxOf(readLength, 0)
                    // 查找最后一个换行符
                    var lastNewLineIndex = totalLength
                    // A newline is searched for only when a read fills the buffer. A shorter read means
                    // the end of the file, so everything is decoded.
                    if (readLength > 0 && totalLength == bufferSize) {
                        // Searches backwards for the last newline in a full buffer. The decoded
                        // part ends just before it, and the newline plus everything after it are
                        // carried into the next block. If no newline is found, the whole buffer is
                        // decoded.
                        for (i in totalLength - 1 downTo 0) {
                            if (buffer[i] == '\n'.code.toByte()) {
                                lastNewLineIndex = i
                                break
                            }
                        }
                    }
                    // Only bytes up to lastNewLineIndex are decoded, so a title line is never
                    // split between two blocks.
                    val fileContent = String(buffer, 0, lastNewLineIndex, charset)

                    // 把剩余的部分存放到 buffer 中
                    buffer.copyInto(buffer, 0, lastNewLineIndex, totalLength)
                    readCharLength = totalLength - lastNewLineIndex

                    // 按章节标题匹配，获取每一章的起始和结束位置
                    val matcher = pattern.matcher(fileContent)
                    // lastEnd is the index in fileContent where the open chapter's text in this
                    // block begins: 0 at first, and later the start of the last accepted title.
                    var lastEnd = 0

                    while (matcher.find()) {
                        val start = matcher.start()
                        val title = matcher.group()
                        val previous = chapters.lastOrNull()
                        if (previous != null) {
                            // 与上个章节名称距离过近的标题忽略
                            val distance = start + curOffsetChar - (previous.chapterCharStartOffsetInBook ?: 0L)
                            if (1L <= distance && distance <= minChapterTitleDistance) {
                                AppLog.i("parseChapters: ignore title='$title', distance=$distance < minChapterTitleDistance")
                                // lastEnd is left unchanged, so a skipped title stays inside the
                                // text of the open chapter.
                                continue
                            }
                        }

                        // 本次匹配到的内容
                        val chapterContent = fileContent.substring(lastEnd, start)
                        // Byte sizes are found by re-encoding the decoded text with the same
                        // charset.
                        val contentByteSize = chapterContent.toByteArray(charset).size.toLong()
                        // This is the byte start of the chapter being closed, or the block start
                        // when no chapter exists yet.
                        val lastByteStart = chapters.lastOrNull()?.chapterByteStartOffsetInBook ?: curOffsetByte
                        // This is the absolute byte position of the new title, computed by
                        // re-encoding everything in the block before it.
                        val chapterEndByte = curOffsetByte + fileContent.substring(0, start).toByteArray(charset).size.toLong()

                        // For example, a previous chapter starting at byte 10000 with the next
                        // title at byte 120000 spans 110000 bytes, which exceeds 102400, so the
                        // split branch runs instead.
                        if (!splitLongChapter || chapterEndByte - lastByteStart <= maxLengthWithToc) {
                            // This branch handles the first accepted title in a block that has
                            // text before it. That text is either a preface, when no chapter
                            // exists yet, or the continuation of the chapter left open by the
                            // previous block.
                            if (lastEnd == 0 && start != 0) {
                                if (chapters.isEmpty()) {
                                    // 第一个章节标题前面的内容
                                    var beforeTitleContent = TitleTools.trim(chapterContent)
                                    val prefaceLength = beforeTitleContent.length
                                    if (!chapterContent.isBlank() && addPrefaceIfMissing) {
                                        // For example, 200 trimmed characters become a separate
                                        // preface chapter, while 80 characters stay only as
                                        // beforeTitleContent.
                                        if (prefaceLength >= minPrefaceLengthForNewChapter) {
                                            AppLog.i("parseChapters: prefaceLength=$prefaceLength, preface list as a new chapter")
                                            val preface = Chapter()
                                            preface.title = ""
                                            preface.isPreface = true
                                            preface.chapterByteStartOffsetInBook = curOffsetByte
                                            // The preface covers the bytes from the block start up
                                            // to the first title.
                                            preface.chapterByteEndOffsetInBook = curOffsetByte + contentByteSize
                                            preface.chapterCharStartOffsetInBook = curOffsetChar
                                            preface.chapterCharEndOffsetInBook = curOffsetChar + chapterContent.length
                                            preface.wordCount = chapterContent.length
                                            chapters.add(preface)
                                            beforeTitleContent = ""
                                        } else {
                                            AppLog.i("parseChapters: prefaceLength=$prefaceLength, preface show before first chapter: beforeTitleContent=$beforeTitleContent")
                                        }
                                    }
                                    val chapter = Chapter()
                                    chapter.title = matcher.group()
                                    chapter.beforeTitleContent = beforeTitleContent
                                    // The first chapter starts right after the preface bytes. Its
                                    // end equals its start until the next title or the end of the
                                    // block extends it.
                                    chapter.chapterByteStartOffsetInBook = curOffsetByte + contentByteSize
                                    chapter.chapterByteEndOffsetInBook = chapter.chapterByteStartOffsetInBook
                                    chapter.chapterCharStartOffsetInBook = curOffsetChar + chapterContent.length
                                    chapter.chapterCharEndOffsetInBook = chapter.chapterCharStartOffsetInBook
                                    chapters.add(chapter)
                                    val preview = chapterContent.take(20).replace("\n", "\\n")
                                    AppLog.i("parseChapters: 222 created chapter title='$title', preview='$preview...', byteStart=${chapter.chapterByteStartOffsetInBook}, charStart=${chapter.chapterCharStartOffsetInBook}, wordCount=${chapterContent.length}")
                                } else {
                                    // 块开头的内容补充到上一章末尾
                                    val lastChapter = chapters.last()
                                    // The text before the first title in this block is added to
                                    // the chapter carried over from the previous block.
                                    lastChapter.chapterByteEndOffsetInBook = lastChapter.chapterByteEndOffsetInBook!! + contentByteSize
                                    lastChapter.chapterCharEndOffsetInBook = lastChapter.chapterCharEndOffsetInBook!! + chapterContent.length
                                    // lastChapterWordCount holds the characters this chapter
                                    // gathered in earlier blocks, so the piece from this block is
                                    // added on top.
                                    lastChapter.wordCount = lastChapterWordCount + chapterContent.length
                                    val chapter = Chapter()
                                    chapter.title = matcher.group()
                                    chapter.chapterByteStartOffsetInBook = lastChapter.chapterByteEndOffsetInBook
                                    chapter.chapterByteEndOffsetInBook = chapter.chapterByteStartOffsetInBook
                                    chapter.chapterCharStartOffsetInBook = lastChapter.chapterCharEndOffsetInBook
                                    chapter.chapterCharEndOffsetInBook = chapter.chapterCharStartOffsetInBook
                                    chapters.add(chapter)
                                    val preview = chapterContent.take(20).replace("\n", "\\n")
                                    AppLog.i("parseChapters: 333 created chapter title='$title', preview='$preview...', byteStart=${chapter.chapterByteStartOffsetInBook}, charStart=${chapter.chapterCharStartOffsetInBook}, wordCount=${chapterContent.length}")
                                }
                            } else {
                                // This branch covers a title that is not the first match in its
                                // block, or one that sits at index 0 of the block.
                                if (chapters.isNotEmpty()) {
                                    // 给最后一章补充终点
                                    val lastChapter = chapters.last()
                                    // The previous chapter's end is set to its start plus the
                                    // bytes of the text since the last accepted title.
                                    lastChapter.chapterByteEndOffsetInBook = lastChapter.chapterByteStartOffsetInBook!! + contentByteSize
                                    lastChapter.chapterCharEndOffsetInBook = lastChapter.chapterCharStartOffsetInBook!! + chapterContent.length
                                    lastChapter.wordCount = chapterContent.length
                                    val chapter = Chapter()
                                    chapter.title = matcher.group()
                                    chapter.chapterByteStartOffsetInBook = lastChapter.chapterByteEndOffsetInBook
                                    chapter.chapterByteEndOffsetInBook = chapter.chapterByteStartOffsetInBook
                                    chapter.chapterCharStartOffsetInBook = lastChapter.chapterCharEndOffsetInBook
                                    chapter.chapterCharEndOffsetInBook = chapter.chapterCharStartOffsetInBook
                                    chapters.add(chapter)
                                    val preview = chapterContent.take(20).replace("\n", "\\n")
                                    AppLog.i("parseChapters: 444 created chapter title='$title', preview='$preview...', byteStart=${chapter.chapterByteStartOffsetInBook}, charStart=${chapter.chapterCharStartOffsetInBook}, wordCount=${chapterContent.length}")
                                } else {
                                    // This case is reached only when the very first accepted title
                                    // sits at index 0 of a block, so the chapter opens at the
                                    // block start.
                                    val chapter = Chapter()
                                    chapter.title = matcher.group()
                                    chapter.chapterByteStartOffsetInBook = curOffsetByte
                                    chapter.chapterByteEndOffsetInBook = curOffsetByte
                                    chapter.chapterCharStartOffsetInBook = curOffsetChar
                                    chapter.chapterCharEndOffsetInBook = curOffsetChar
                                    chapter.wordCount = chapterContent.length
                                    chapters.add(chapter)
                                    val preview = chapterContent.take(20).replace("\n", "\\n")
                                    AppLog.i("parseChapters: 555 created chapter title='$title', preview='$preview...', byteStart=${chapter.chapterByteStartOffsetInBook}, charStart=${chapter.chapterCharStartOffsetInBook}, wordCount=${chapterContent.length}")
                                }
                            }
                            // totalWordCount adds the characters of every stretch between accepted
                            // titles, plus each block's remainder further down.
                            totalWordCount += chapterContent.length
                        } else {
                            // 如果上一章的长度超过 maxLength，则进行拆分
                            val lastChapter = chapters.lastOrNull()
                            if (lastChapter != null) {
                                lastChapter.chapterByteEndOffsetInBook = lastChapter.chapterByteStartOffsetInBook
                                lastChapter.chapterCharEndOffsetInBook = lastChapter.chapterCharStartOffsetInBook
                            }
                            val lastTitle = chapters.lastOrNull()?.title
                            val titleByteSize = lastTitle?.toByteArray(charset)?.size ?: 0
                            // The re-read starts after the title's bytes and stops at the new
                            // title, so the pieces cover only the previous chapter's body.
                            val result = parseWithoutPattern(file, charset, lastByteStart + titleByteSize, chapterEndByte)
                            if (lastTitle != null) {
                                // Pieces are titled with the previous title followed by a 1-based
                                // index in parentheses.
                                result.chapters.forEachIndexed { index, chapter -> chapter.title = "$lastTitle(${index + 1})" }
                            }
                            // parseWithoutPattern counts characters from its startOffset, so the
                            // pieces are shifted by the chapter's character start plus the title
                            // length. For example, start 8000 and a 6-character title give a shift
                            // of 8006.
                            val charShift = (lastChapter?.chapterCharStartOffsetInBook ?: curOffsetChar) + (lastTitle?.length ?: 0)
                            result.chapters.forEach { piece ->
                                piece.chapterCharStartOffsetInBook = piece.chapterCharStartOffsetInBook!! + charShift
                                piece.chapterCharEndOffsetInBook = piece.chapterCharEndOffsetInBook!! + charShift
                            }
                            chapters.addAll(result.chapters)
                            totalWordCount += chapterContent.length
                            val chapter = Chapter()
                            chapter.title = matcher.group()
                            // The new chapter begins at the byte position of its title, computed
                            // earlier as chapterEndByte.
                            chapter.chapterByteStartOffsetInBook = chapterEndByte
                            chapter.chapterByteEndOffsetInBook = chapter.chapterByteStartOffsetInBook
                            // curOffsetChar + lastEnd + chapterContent.length equals curOffsetChar
                            // + start, which is the title's character position in the book.
                            chapter.chapterCharStartOffsetInBook = curOffsetChar + lastEnd + chapterContent.length
                            chapter.chapterCharEndOffsetInBook = chapter.chapterCharStartOffsetInBook
                            chapters.add(chapter)
                            val preview = chapterContent.take(20).replace("\n", "\\n")
                            AppLog.i("parseChapters: 111 created chapter title='$title', preview='$preview...', byteStart=${chapter.chapterByteStartOffsetInBook}, charStart=${chapter.chapterCharStartOffsetInBook}, wordCount=${chapterContent.length}")
                        }
                        // lastEnd moves to the title's start, not past the match, so the title
                        // text opens the next chapter's content.
                        lastEnd += chapterContent.length
                        // A new chapter began in this block, so counts carried over from earlier
                        // blocks no longer apply to the open chapter.
                        lastChapterWordCount = 0
                    }

                    // 本块剩余内容归入最后一章
                    val restLength = fileContent.length - lastEnd
                    totalWordCount += restLength
                    lastChapterWordCount += restLength
                    // The offsets advance only past the decoded bytes. The carried-over bytes are
                    // counted when the next block decodes them.
                    curOffsetByte += lastNewLineIndex
                    curOffsetChar += fileContent.length
                    // The open chapter's end moves to the end of this block. A later block extends
                    // it further or closes it when the next title is found.
                    val lastChapter = chapters.lastOrNull()
                    if (lastChapter != null) {
                        lastChapter.chapterByteEndOffsetInBook = curOffsetByte
                        lastChapter.wordCount = lastChapterWordCount
                        lastChapter.chapterCharEndOffsetInBook = curOffsetChar
                    }
                    AppLog.i("parseChapters: update last chapter endOffsetByte=$curOffsetByte, endOffsetChar=$curOffsetChar, wordCount=$lastChapterWordCount")
                }

                // 最后一章过长时进行拆分
                val lastChapter = chapters.lastOrNull()
                // Only the chapter that is still open after the last block is checked here.
                // Earlier chapters were checked when their following title was found.
                if (lastChapter != null && splitLongChapter &&
                    lastChapter.chapterByteEndOffsetInBook!! - lastChapter.chapterByteStartOffsetInBook!! > maxLengthWithToc) {
                    val byteEnd = lastChapter.chapterByteEndOffsetInBook!!
                    // As in the split branch above, the long chapter keeps only its title entry,
                    // and its body becomes numbered pieces.
                    lastChapter.chapterByteEndOffsetInBook = lastChapter.chapterByteStartOffsetInBook
                    lastChapter.chapterCharEndOffsetInBook = lastChapter.chapterCharStartOffsetInBook
                    val titleByteSize = lastChapter.title.toByteArray(charset).size
                    // The pieces cover the bytes from after the title to the chapter's former end.
                    val result = parseWithoutPattern(file, charset, lastChapter.chapterByteStartOffsetInBook!! + titleByteSize, byteEnd)
                    // For example, a title of 6 characters and a character start of 8000 shift
                    // every piece by 8006.
                    val charShift = lastChapter.chapterCharStartOffsetInBook!! + lastChapter.title.length
                    result.chapters.forEachIndexed { index, piece ->
                        piece.title = "${lastChapter.title}(${index + 1})"
                        piece.chapterCharStartOffsetInBook = piece.chapterCharStartOffsetInBook!! + charShift
                        piece.chapterCharEndOffsetInBook = piece.chapterCharEndOffsetInBook!! + charShift
                    }
                    // The pieces go at the end of the list, right after the title entry whose
                    // length was cleared.
                    chapters.addAll(result.chapters)
                }
            }

            // Without any accepted title, the whole book is split into fixed-size pieces instead.
            if (chapters.isEmpty()) {
                AppLog.i("parseChapters: no regex match found, fallback to parseChaptersWithoutPattern")
                // needCompleteBookChapters makes parseWithoutPattern number its own chapters,
                // because this path skips numberChapters below.
                return parseWithoutPattern(file, charset, needCompleteBookChapters = true)
            }
            // Numbering here covers prefaces, titles and split pieces in their final list order.
            numberChapters(chapters)
            return ChapterParser.ParseResult(chapters, totalWordCount)
        }
        AppLog.i("parseChapters: pattern is null or empty, use parseChaptersWithoutPattern")
        // A null pattern or an empty pattern string both lead to fixed-size splitting of the whole
        // file.
        return parseWithoutPattern(file, charset, needCompleteBookChapters = true)
    }
}
