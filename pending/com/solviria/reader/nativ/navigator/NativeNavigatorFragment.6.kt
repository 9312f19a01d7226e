package com.solviria.reader.nativ.navigator

import android.os.SystemClock
import android.util.Log
import booksession.NativeBookSession
import chaptercontent.ChapterContentResult
import chaptercontent.ParagraphTranslationLayout
import chaptercontent.TxtContentProcessor
import com.solviria.reader.nativ.codec.NativeLocatorCodec
import com.solviria.reader.nativ.css.table.ListMarkerRenderer
import com.solviria.reader.nativ.legado.data.entities.Book
import com.solviria.reader.nativ.legado.data.entities.BookChapter
import com.solviria.reader.nativ.legado.model.localBook.ChapterTextReader
import com.solviria.reader.nativ.legado.model.localBook.EpubFile
import com.solviria.reader.nativ.legado.ui.book.read.page.entities.TextChapter
import com.solviria.reader.nativ.legado.ui.book.read.page.provider.ChapterProvider
import com.solviria.reader.nativ.online.HtmlChapter
import com.solviria.reader.nativ.online.OnlineBookSource
import com.solviria.reader.nativ.translation.NativeTranslationDisplayMode
import com.solviria.reader.nativ.translation.NativeTranslationStatus
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import org.readium.r2.navigator.NavigatorFragment
import org.readium.r2.navigator.h_2
import placeholder.TablePlaceholders
import textpattern.TextPatterns
import app.translation.NativeTranslationSnapshot
import app.translation.TranslationParagraph
import translationdata.buildTranslationTable
import translationdata.spansForParagraph

class NativeNavigatorFragment : NavigatorFragment(), h_2, org.readium.r2.navigator.a_2 {

    internal var isTxtBook = false
    private var onPrepareInitialTranslationChapter:
        (suspend (List<TranslationParagraph>, NativeTranslationSnapshot) -> NativeTranslationSnapshot?)? = null
    private var onTranslationLayoutSnapshot: (suspend () -> NativeTranslationSnapshot?)? = null
    private var onlineChapterSource: OnlineBookSource? = null

    @Volatile
    internal var translationSnapshot = NativeTranslationSnapshot()
    private val translationParagraphsByChapter = ConcurrentHashMap<Int, List<TranslationParagraph>>()
    private val translationChapterSources = ConcurrentHashMap<Int, TranslationChapterSource>()
    private val translationSourceRevision = AtomicLong(0L)
    private val preparedTranslationLanguagesByChapter = ConcurrentHashMap<Int, Pair<String, String>>()

    // Loads one chapter into a text chapter, merging in its translation when one is active.
    private suspend fun layoutChapter(
        book: Book,
        chapters: List<BookChapter>,
        chapterIndex: Int,
        skipEmptyContent: Boolean,
        onContentParsed: ((NativeLocatorCodec) -> Unit)?,
        translationSnapshotOverride: NativeTranslationSnapshot?,
        prepareInitialTranslation: Boolean,
        onTranslationPrepared: ((NativeTranslationSnapshot) -> Unit)?,
        layoutScope: CoroutineScope
    ): TextChapter? {
        if (chapterIndex < 0 || chapterIndex >= chapters.size) return null
        var bookChapter = chapters[chapterIndex]
        val translationRevision = translationSourceRevision.get()
        // A cached source is reused only when a snapshot override is given, no initial preparation
        // is asked for, and revision, book URL and chapter URL all still match; otherwise the
        // chapter is read again.
        val cachedTranslationSource = if (
            translationSnapshotOverride == null || prepareInitialTranslation
        ) {
            null
        } else {
            translationChapterSources[chapterIndex]?.takeIf { source ->
                source.revision == translationRevision &&
                    source.bookUrl == book.bookUrl &&
                    source.chapterUrl == bookChapter.url
            }
        }
        Log.d("NativeBoot", "layoutChapter[$chapterIndex] getContent title=${bookChapter.title} url=${bookChapter.url} isTxt=$isTxtBook")
        val onlineContent = onlineChapterSource?.getChapterContent(chapterIndex)
        val htmlChapter = onlineContent?.htmlChapter
        // On a cache hit, content is not fetched from disk, so onContentParsed is not called and
        // the title is not refreshed from the online list.
        val rawLines: List<String> = cachedTranslationSource?.originalLines ?: run {
            val content = if (onlineChapterSource != null) {
                onlineContent?.textContent
            } else if (isTxtBook) {
                ChapterTextReader.readText(book, bookChapter)
            } else {
                EpubFile.getContent(book, bookChapter)
            }
            Log.d(
                "NativeBoot",
                "layoutChapter[$chapterIndex] getContent returned len=${content?.length ?: -1}",
            )
            // A null content aborts the whole layout, unlike empty content, which is dropped only
            // when skipEmptyContent is set.
            if (content == null) {
                Log.w("NativeBoot", "layoutChapter[$chapterIndex] getContent NULL → skip")
                return null
            }

            bookChapter = onlineChapterSource?.getChapterList()?.withChapterTitle(bookChapter) ?: bookChapter
            onContentParsed?.invoke(createLocatorCodecForChapter(book, chapterIndex))

            val zeroLengthSlice = bookChapter.start != null && bookChapter.end != null &&
                bookChapter.start == bookChapter.end
            when {
                htmlChapter != null -> {
                    htmlChapter.lines.toMutableList()
                }
                isTxtBook -> {
                    val txtProcessor = TxtContentProcessor.forBook(book)
                    val includeTitle = shouldIncludeTxtChapterTitle(
                        onlineChapterSource != null,
                        bookChapter.isGeneratedWithoutPattern,
                        zeroLengthSlice,
                    )
                    txtProcessor.txtLines(book, bookChapter, content, includeTitle).toMutableList()
                        .also { if (bookChapter.beforeTitleContent.isNotBlank()) it.add(0, bookChapter.beforeTitleContent) }
                }
                else -> mutableListOf<String>().also {
                    content.split("\n").forEach { line ->
                        val t = line.trim(' ', '\t', '\r')
                        if (t.isNotEmpty()) it.add(t)
                    }
                }
            }
        }
        val displayTitle = bookChapter.title
        if (skipEmptyContent && rawLines.isEmpty()) {
            Log.d("NativeBoot", "layoutChapter[$chapterIndex] has no visible content → skip")
            return null
        }
        val metadataStartedAt = SystemClock.elapsedRealtime()
        // An explicit override beats the layout callback, which beats the stored snapshot.
        val transform = translationSnapshotOverride
            ?: onTranslationLayoutSnapshot?.invoke()
            ?: translationSnapshot
        // Checked before touching the per-chapter caches so a cancelled layout leaves them
        // unchanged.
        currentCoroutineContext().ensureActive()
        // With translation off, every cached translation state for this chapter is dropped so a
        // later enable rebuilds it from scratch.
        if (!transform.isEnabled) {
            translationParagraphsByChapter.remove(chapterIndex)
            translationChapterSources.remove(chapterIndex)
            preparedTranslationLanguagesByChapter.remove(chapterIndex)
            onTranslationPrepared?.invoke(transform)
            val elapsedMs = SystemClock.elapsedRealtime() - metadataStartedAt
            Log.d(
                "NativeBoot",
                "chapterMetadata chapter=$chapterIndex translation=false paragraphs=" +
                    "${rawLines.size} elapsedMs=$elapsedMs",
            )
            return ChapterProvider.getTextChapterAsync(
                layoutScope,
                book,
                bookChapter,
                displayTitle,
                ChapterContentResult(false, rawLines),
                chapters.size,
            )
        }

        val originalLines = cachedTranslationSource?.originalLines ?: rawLines.toList()
        val paragraphTexts = cachedTranslationSource?.paragraphs?.map { it.text }
            ?: originalLines.map { line ->
                if (htmlChapter != null) {
                    HtmlChapter.normalizeParagraph(line)
                } else {
                    TextPatterns.whitespacePattern.toRegex().replace(line, " ")
                }
            }
        val sourceEntries = if (htmlChapter != null) {
            htmlChapter.parsedChapter.paragraphSourceTable?.entriesForChapter(chapterIndex)
        } else if (!isTxtBook && cachedTranslationSource == null) {
            EpubFile.getParsedChapter(book, bookChapter)?.paragraphSourceTable?.entriesForChapter(chapterIndex)
        } else {
            null
        }
        val codec = if (!isTxtBook && cachedTranslationSource == null) {
            createLocatorCodecForChapter(book, chapterIndex)
        } else {
            null
        }
        // Length of the list marker rendered in front of each paragraph.
        val markerLengths: List<Int> = if (cachedTranslationSource != null) {
            emptyList()
        } else {
            // When a source-table entry exists its marker length wins; otherwise non-txt books
            // look the marker up from the session list contexts, and txt books have none.
            paragraphTexts.indices.map { paragraphIndex ->
                val entry = sourceEntries?.getOrNull(paragraphIndex)
                when {
                    entry != null -> entry.markerLength
                    !isTxtBook -> NativeBookSession.listContexts
                        ?.find(chapterIndex, paragraphIndex)
                        ?.let { ListMarkerRenderer.markerFor(it) }
                        ?.length ?: 0
                    else -> 0
                }
            }
        }
        var nextOffset = 0
        // A cached source reuses its stored offsets, so markers are not recomputed and
        // markerLengths stays empty on that path.
        val paragraphOffsets = cachedTranslationSource?.paragraphs?.map { it.sourceOffset }
            ?: paragraphTexts.mapIndexed { paragraphIndex, text ->
                val offset = sourceEntries?.getOrNull(paragraphIndex)?.sourceOffset
                    ?.takeIf { htmlChapter == null }
                    ?: nextOffset
                // Offsets advance by marker, text and one separator, so with no source entries a
                // 2-char marker and a 10-char paragraph at 0 put the next paragraph at 13. HTML
                // chapters ignore source-table offsets and always use this running count.
                nextOffset = offset + markerLengths[paragraphIndex] + text.length + 1
                offset
            }
        val paragraphs: List<TranslationParagraph> = cachedTranslationSource?.paragraphs
            ?: paragraphTexts.mapIndexed { paragraphIndex, text ->
                currentCoroutineContext().ensureActive()
                val offset = paragraphOffsets[paragraphIndex]
                // A paragraph that is exactly a table placeholder carries the parsed table, so the
                // table cells are translated instead of the placeholder text.
                val table = TablePlaceholders.tablePattern.matcher(text.trim())
                    .takeIf { it.matches() }
                    ?.group(1)
                    ?.toIntOrNull()
                    ?.let { tableId ->
                        NativeBookSession.tables?.find(chapterIndex, tableId)
                            ?.let { buildTranslationTable(tableId, it) }
                    }
                val locator = if (isTxtBook) {
                    "txt:${bookChapter.start ?: chapterIndex.toLong()}:$offset"
                } else {
                    // Falls back to a URL fragment locator when no codec exists, which includes
                    // every cache-hit path.
                    codec?.encodeToCfi(chapterIndex, offset) ?: "${bookChapter.url}#paragraph=$paragraphIndex"
                }
                val spans = if (isTxtBook) {
                    emptyList()
                } else {
                    val session = NativeBookSession
                    spansForParagraph(
                        chapterIndex,
                        markerLengths[paragraphIndex] + offset,
                        text.length,
                        session.styleRules,
                        session.styleOverrides,
                    )
                }
                val untranslatable = sourceEntries?.getOrNull(paragraphIndex)?.isUntranslatable == true
                TranslationParagraph(chapterIndex, paragraphIndex, locator, text, offset, spans, table, untranslatable)
            }
        val buildFinishedAt = SystemClock.elapsedRealtime()
        val targetLanguages = transform.sourceLanguage to transform.targetLanguage
        // Preparation runs again unless this chapter was already prepared for the same source and
        // target language pair; an explicit request always prepares.
        val preparedSnapshot = if (
            !prepareInitialTranslation && preparedTranslationLanguagesByChapter[chapterIndex] == targetLanguages
        ) {
            null
        } else {
            onPrepareInitialTranslationChapter?.invoke(paragraphs, transform)
        }
        currentCoroutineContext().ensureActive()
        val cacheElapsedMs = SystemClock.elapsedRealtime() - buildFinishedAt
        val effectiveSnapshot = preparedSnapshot ?: transform
        // Only a prepared snapshot with no override replaces the shared snapshot, and the write
        // happens on the main thread.
        if (preparedSnapshot != null && translationSnapshotOverride == null) {
            withContext(Dispatchers.Main.immediate) {
                translationSnapshot = effectiveSnapshot
            }
        }
        if (preparedSnapshot != null) {
            preparedTranslationLanguagesByChapter[chapterIndex] = targetLanguages
        }
        // Paragraphs are kept only for chapters in the retained window, then the cache is trimmed.
        if (retainedTranslationChapterIndices().contains(chapterIndex)) {
            translationParagraphsByChapter[chapterIndex] = paragraphs
        } else {
            translationParagraphsByChapter.remove(chapterIndex)
        }
        trimTranslationChapterCache()
        onTranslationPrepared?.invoke(effectiveSnapshot)

        val displayLines = ArrayList<String>(originalLines.size)
        val paragraphLayouts = ArrayList<ParagraphTranslationLayout>(originalLines.size)
        originalLines.forEachIndexed { paragraphIndex, line ->
            val translation = effectiveSnapshot.translationFor(chapterIndex, paragraphIndex)
            val sourceOffset = paragraphOffsets[paragraphIndex]
            val sourceLength = paragraphTexts[paragraphIndex].length
            val text = paragraphTexts[paragraphIndex]
            val paragraph = paragraphs[paragraphIndex]
            val table = paragraph.table
            // A paragraph is worth translating when it has a letter or digit outside
            // verbatim or hidden spans and is no table or svg placeholder.
            val translatable = if (paragraph.isUntranslatable) {
                false
            } else if (table == null) {
                // A character inside a verbatim or hidden span does not count, so a paragraph that
                // is only code or hidden text is not offered for translation.
                text.indices.any { c ->
                    Character.isLetterOrDigit(text[c]) &&
                        paragraph.spans.none { span ->
                            c < span.end && span.start <= c &&
                                span.style?.let { it.isVerbatim() || it.isHidden() } == true
                        }
                } && !text.contains("<rdy-table") && !text.contains("<rdy-svg")
            } else {
                // A table is translatable when any cell part has a letter or digit.
                table.parts.any { part -> part.text.any { Character.isLetterOrDigit(it) } }
            }
            val status = translation?.status ?: NativeTranslationStatus.ORIGINAL
            val translatedText = translation?.translatedText ?: ""
            // A successful table translation keeps the original line and lets the layout draw the
            // translated table, in either display mode.
            if (effectiveSnapshot.isEnabled && status == NativeTranslationStatus.SUCCESS && table != null &&
                translation?.translatedTable != null
            ) {
                displayLines.add(line)
                paragraphLayouts.add(
                    ParagraphTranslationLayout(
                        paragraphIndex,
                        sourceOffset,
                        sourceLength,
                        translationOnly = effectiveSnapshot.displayMode == NativeTranslationDisplayMode.TRANSLATION_ONLY,
                        translatedTable = translation.translatedTable,
                        translatable = false,
                        status = status,
                    ),
                )
            } else if (effectiveSnapshot.isEnabled && status == NativeTranslationStatus.SUCCESS &&
                effectiveSnapshot.displayMode == NativeTranslationDisplayMode.TRANSLATION_ONLY
            ) {
                // In translation-only mode the translated text replaces the line itself; the
                // source offset and length still point at the original.
                displayLines.add(translatedText)
                paragraphLayouts.add(
                    ParagraphTranslationLayout(
                        paragraphIndex,
                        sourceOffset,
                        sourceLength,
                        translationOnly = true,
                        translatedSpans = translation?.translatedSpans ?: emptyList(),
                        translatable = false,
                        status = status,
                    ),
                )
            } else if (effectiveSnapshot.isEnabled && status == NativeTranslationStatus.SUCCESS) {
                displayLines.add(line)
                paragraphLayouts.add(
                    ParagraphTranslationLayout(
                        paragraphIndex,
                        sourceOffset,
                        sourceLength,
                        translatedText = translatedText,
                        translatedSpans = translation?.translatedSpans ?: emptyList(),
                        translatable = false,
                        status = status,
                    ),
                )
            } else {
                // Untranslated, pending or failed paragraphs keep the original line; status is
                // reset to ORIGINAL when translation is off so stale states are not shown.
                displayLines.add(line)
                paragraphLayouts.add(
                    ParagraphTranslationLayout(
                        paragraphIndex,
                        sourceOffset,
                        sourceLength,
                        translatable = effectiveSnapshot.isEnabled && translatable,
                        status = if (effectiveSnapshot.isEnabled) status else NativeTranslationStatus.ORIGINAL,
                        errorMessage = translation?.errorMessage,
                    ),
                )
            }
        }
        val chapterContent = ChapterContentResult(false, displayLines, paragraphLayouts, htmlChapter)
        Log.d(
            "NativeBoot",
            "chapterMetadata chapter=$chapterIndex translation=true paragraphs=${originalLines.size}" +
                " buildMs=${buildFinishedAt - metadataStartedAt} cacheMs=$cacheElapsedMs" +
                " elapsedMs=${SystemClock.elapsedRealtime() - metadataStartedAt}",
        )
        Log.d(
            "NativeBoot",
            "layoutChapter[$chapterIndex] calling getTextChapterAsync title=${bookChapter.title} lines=${displayLines.size}",
        )
        val chapterPage = ChapterProvider.getTextChapterAsync(
            layoutScope,
            book,
            bookChapter,
            displayTitle,
            chapterContent,
            chapters.size,
        )
        // HTML chapters supply their own source content; ranges are half-open from each paragraph
        // offset.
        if (htmlChapter != null) {
            chapterPage.installTranslationSource(
                htmlChapter.sourceContent,
                paragraphTexts.mapIndexed { paragraphIndex, text ->
                    paragraphOffsets[paragraphIndex] until paragraphOffsets[paragraphIndex] + text.length
                },
            )
        } else if (effectiveSnapshot.isEnabled) {
            val sourceContent = cachedTranslationSource?.sourceContent ?: buildString {
                paragraphTexts.forEachIndexed { paragraphIndex, text ->
                    val start = paragraphOffsets[paragraphIndex].coerceAtLeast(0)
                    // Newlines pad the text so each paragraph starts at its recorded offset;
                    // offsets behind the current length are not padded back.
                    while (length < start) append('\n')
                    append(text)
                }
            }
            val sourceRanges = cachedTranslationSource?.sourceRanges
                ?: paragraphTexts.mapIndexed { paragraphIndex, text ->
                    val start = paragraphOffsets[paragraphIndex].coerceAtLeast(0)
                    // An empty paragraph still gets a one-position range at its start, since the
                    // end is never allowed below the start.
                    IntRange(start, (text.length + start - 1).coerceAtLeast(start))
                }
            chapterPage.installTranslationSource(sourceContent, sourceRanges)
            currentCoroutineContext().ensureActive()
            // The source is cached only if no revision bump happened during layout and the chapter
            // is still retained, so a layout started before an invalidation cannot store stale
            // data.
            if (translationRevision == translationSourceRevision.get() &&
                retainedTranslationChapterIndices().contains(chapterIndex)
            ) {
                translationChapterSources[chapterIndex] = cachedTranslationSource ?: TranslationChapterSource(
                    translationRevision,
                    book.bookUrl,
                    bookChapter.url,
                    originalLines,
                    paragraphs,
                    sourceContent,
                    sourceRanges,
                )
            }
        }
        Log.d(
            "NativeBoot",
            "layoutChapter[$chapterIndex] getTextChapterAsync returned tc hash=" +
                "${System.identityHashCode(chapterPage)} — waiting layout",
        )
        return chapterPage
    }

}
