/*
 * Opens a plain-text book by path and returns its metadata and chapter list, either from the Room
 * cache or by parsing the file again. open asks a state resolver whether the cached record is
 * still usable. If it is, chapters are read back from the database, and a missing language is
 * filled in first. Otherwise the file is parsed in order: encoding, then TOC pattern, then
 * chapters, then language. The result is written to the database in one transaction. Chapter text
 * is fetched later through getChapterContent, using the TxtBookData that open returned.
 */
package org.readium.adapter.txtlegado.document.legado

import android.content.Context
import androidx.room.withTransaction
import content.ChapterContentLoader
import content.DefaultChapterContentLoader
import data.TxtBookData
import encoding.DefaultEncodingDetector
import encoding.DefaultTocRuleMatcher
import encoding.EncodingDetector
import encoding.TocRuleMatcher
import java.io.File
import java.io.FileInputStream
import java.nio.charset.Charset
import java.util.regex.Pattern
import app.text.AppLog
import mapper.BookMapper
import mapper.ChapterMapper
import model.Book
import app.book.Chapter
import org.readium.r2.shared.data.db.ReadiumSharedDatabase
import org.readium.r2.shared.data.db.dao.BookChapterDao
import org.readium.r2.shared.data.db.dao.BookDao
import org.readium.r2.shared.data.db.dao.upsertBook
import org.readium.r2.shared.document.format.txt.detector.DefaultTxtLanguageDetector
import org.readium.r2.shared.document.format.txt.detector.TxtLanguageDetector
import org.readium.r2.shared.sdk.ReadiumSdk
import org.readium.r2.shared.util.Try
import org.readium.r2.shared.util.data.ReadError
import org.readium.r2.shared.util.file.FileSystemError
import reader.chapter.ChapterParser
import reader.chapter.TxtChapterParser
import state.BookStateResolver
import state.DefaultBookStateResolver

/**
 * TXT parsing engine.
 *
 * Responsibility: handles TXT file parsing, including:
 *  - detects file encoding
 *  - matches a TOC rule to locate chapters
 *  - extracts the chapter list
 *  - caches parsed results in the Room database
 */
class LegadoTxtEngineImpl(context: Context) : LegadoTxtEngine {

    /**
     * The book and chapter DAOs below come from this database, and updateDatabase uses it directly
     * to open a transaction.
     */
    private val database: ReadiumSharedDatabase = ReadiumSdk.init(context).database

    private val bookDao: BookDao = database.bookDao()

    private val chapterDao: BookChapterDao = database.bookChapterDao()

    /**
     * Decides from the cached Book and the file on disk whether open can reuse the cache or must
     * parse again, and supplies the md5 that is stored with a fresh parse.
     */
    private val bookStateResolver: BookStateResolver = DefaultBookStateResolver()

    private val encodingDetector: EncodingDetector = DefaultEncodingDetector()

    private val tocRuleMatcher: TocRuleMatcher = DefaultTocRuleMatcher(context)

    private val chapterParser: ChapterParser = TxtChapterParser(context)

    private val chapterContentLoader: ChapterContentLoader = DefaultChapterContentLoader()

    private val languageDetector: TxtLanguageDetector = DefaultTxtLanguageDetector()

    /**
     * Returns a FileNotFound access error only when the path does not exist; every other failure
     * is reported as a decoding error by the helpers.
     */
    suspend fun open(filePath: String): Try<TxtBookData, ReadError> {
        AppLog.sink.debug("open: filePath=$filePath")
        val file = File(filePath)
        if (!file.exists()) {
            AppLog.sink.warn("open: file not found: $filePath")
            return Try.failure(ReadError.Access(FileSystemError.FileNotFound()))
        }

        // Check cache and decide action
        val bookEntity = bookDao.getBookByPath(filePath)
        val book = bookEntity?.let { BookMapper.fromEntity(it) }
        // The cache is used only when both flags are false; needDelete alone still sends control
        // to a full parse.
        val (needParse, needDelete, md5) = bookStateResolver.resolve(book, file)
        if (!needParse && !needDelete) {
            // Books cached before a language was stored get it detected and saved once here, so
            // the next open takes the plain cache path.
            if (book != null && book.language.isNullOrEmpty()) {
                AppLog.sink.debug("open: language is empty, detect and update")
                // Falls back to UTF-8 both when no charset name was saved and when the saved name
                // is unknown to this runtime.
                val charset = try { Charset.forName(book.charsetName ?: "UTF-8") } catch (_: Exception) { Charsets.UTF_8 }
                val language = detectLanguage(file, charset)
                bookDao.updateLanguage(filePath, language)
                val bookWithLang = book.copy(language = language)
                return loadFromCache(file, bookWithLang)
            }
            return loadFromCache(file, book)
        }

        return parseAndUpdateDatabase(file, md5, book)
    }

    /**
     * Reads the start of the file and passes only that text to the language detector, so a
     * language that first appears later in the file has no effect on the result.
     */
    private suspend fun detectLanguage(file: File, charset: Charset): String =
        try {
            val startTime = System.currentTimeMillis()
            FileInputStream(file).use { stream ->
                val buffer = ByteArray(12000)
                // A single read call may fill less than the buffer, and the final bytes may cut a
                // multi-byte character. Either way, only the decoded prefix is sampled.
                val bytesRead = stream.read(buffer)
                if (bytesRead > 0) {
                    val chars = String(buffer, 0, bytesRead, charset)
                    val result = languageDetector.detectLanguage(chars)
                    AppLog.sink.debug("detectLanguage: result=$result time=${System.currentTimeMillis() - startTime}")
                    result
                } else {
                    AppLog.sink.warn("detectLanguage: no content read")
                    "zh"
                }
            }
        } catch (e: Exception) {
            AppLog.sink.error(e, "detectLanguage failed")
            "zh"
        }

    /**
     * Load book and chapters from database cache.
     * Called when chapters are already parsed and cached.
     */
    private suspend fun loadFromCache(file: File, book: Book?): Try<TxtBookData, ReadError> {
        AppLog.sink.info("loadFromCache")
        // A null book here means the resolver accepted the cache without a stored record, so this
        // is reported as a decoding error.
        if (book == null) {
            AppLog.sink.warn("loadFromCache: book is null")
            return Try.failure(ReadError.Decoding("Book record not found"))
        }
        return try {
            val chapters = chapterDao.getChapters(book.id)
            // A book record with no chapter rows is treated as a failure rather than as an empty
            // book.
            if (chapters.isEmpty()) {
                AppLog.sink.warn("No chapters found for book id=${book.id}")
                return Try.failure(ReadError.Decoding("No chapter data found"))
            }
            val chapterList = chapters.map { ChapterMapper.fromEntity(it) }
            AppLog.sink.info("loadFromCache success")
            Try.success(TxtBookData(book, file, chapterList))
        } catch (e: Exception) {
            AppLog.sink.error(e, "Failed to loadFromCache for book id=${book.id}")
            Try.failure(ReadError.Decoding(e))
        }
    }

    /**
     * Parse file and update database.
     * Called when chapters need to be (re-)parsed.
     */
    private suspend fun parseAndUpdateDatabase(
        file: File,
        md5: String,
        oldBook: Book?
    ): Try<TxtBookData, ReadError> {
        AppLog.sink.info("parseAndUpdateDatabase")
        return try {
            // The detector returns both the charset and a decoded sample. The sample feeds the TOC
            // matcher, so both use the same decoding.
            val encodingResult = encodingDetector.detect(file, 512000)
            val charset = encodingResult.charset
            AppLog.sink.debug("detectEncoding: $charset")

            // The pattern may be null. It is passed on unchanged to the chapter parser, and the
            // database stores null in tocRule.
            val tocRule = tocRuleMatcher.findBestPattern(encodingResult.sampleContent, charset)
            AppLog.sink.debug("getMatchedTocRule: $tocRule")

            val parseResult = chapterParser.parseChapters(file, charset, tocRule)
            AppLog.sink.debug("parseChapters: chapters size = ${parseResult.chapters.size}, totalWordCount = ${parseResult.totalWordCount}")

            // Language is detected after chapter parsing, reusing the charset found above.
            val language = detectLanguage(file, charset)
            AppLog.sink.debug("detectLanguage: $language")

            val txtBookData = updateDatabase(file, charset, tocRule, md5, oldBook, parseResult, language)
            AppLog.sink.debug("updateDatabase: success")
            Try.success(txtBookData)
        } catch (e: Exception) {
            AppLog.sink.error(e, "Parse or update database failed")
            Try.failure(ReadError.Decoding(e))
        }
    }

    override suspend fun getChapterContent(
        data: TxtBookData,
        chapter: Chapter,
        removeTitle: Boolean
    ): Try<String, ReadError> {
        // Exceptions from the content loader are wrapped as decoding errors instead of being
        // thrown to the caller.
        return try {
            val content = chapterContentLoader.getContent(data, chapter, removeTitle)
            Try.success(content)
        } catch (e: Exception) {
            AppLog.sink.error(e, "Get chapter content failed")
            Try.failure(ReadError.Decoding(e))
        }
    }

    /**
     * Update database with parse result.
     */
    private suspend fun updateDatabase(
        file: File,
        charset: Charset,
        tocRule: Pattern?,
        md5: String,
        oldBook: Book?,
        parseResult: ChapterParser.ParseResult,
        language: String
    ): TxtBookData {
        // With no earlier record the id is -1, and the value returned by upsertBook replaces it
        // inside the transaction.
        val oldBookId = oldBook?.id ?: -1L
        val book = Book(
            id = oldBookId,
            path = file.absolutePath,
            name = oldBook?.name,
            md5 = md5,
            lastModified = file.lastModified(),
            length = file.length(),
            charsetName = charset.name(),
            chapterCount = parseResult.chapters.size,
            wordCount = parseResult.totalWordCount,
            tocRule = tocRule?.pattern(),
            language = language
        )

        val bookEntity = BookMapper.toEntity(book)

        // The upsert, the deletion of old chapters and the insert are committed together, so a
        // failure leaves the previous book and chapters in place.
        val savedChapters = database.withTransaction {
            val bookId = bookDao.upsertBook(bookEntity)
            // Each chapter copy made below reads book.id, so the id must be assigned before the
            // mapping runs.
            book.id = bookId

            val chapters = parseResult.chapters.map { chapter ->
                chapter.copy(
                    bookId = book.id
                )
            }

            // Drop the chapters stored under the previous book record
            if (oldBookId > 0) {
                // Runs only for a real earlier id. With -1 nothing is deleted.
                chapterDao.deleteChapters(oldBookId)
            }
            val chapterIds =
                chapterDao.insertChapters(chapters.map { ChapterMapper.toEntity(it) })
            // Ids are matched to chapters by position: for three chapters with returned ids [10,
            // 11, 12], chapter 0 gets 10 and chapter 2 gets 12.
            chapters.mapIndexed { index, chapter ->
                chapter.copy(id = chapterIds[index])
            }
        }

        // The returned Book and chapters carry the database ids, so later getChapterContent calls
        // see the same ids as the cache.
        return TxtBookData(book, file, savedChapters)
    }

    companion object
}
