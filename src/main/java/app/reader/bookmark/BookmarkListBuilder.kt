/*
 * Turns a book's bookmarks into a flat list of UI rows for a bookmark list, choosing a path by
 * book type. PDF bookmarks become one item each, sorted by page and labelled with a page number.
 * TXT and EPUB bookmarks are sorted first, then grouped by a key from BookmarkLocationResolver,
 * and each group becomes an optional section header followed by its items. EPUB order comes from a
 * comparator over CFI data that is parsed once per bookmark. Every item shares the same timestamp
 * formatting, and nothing is kept between calls.
 */
package app.reader.bookmark

import android.content.Context
import com.solviria.app.reader.Reader
import com.solviria.app.reader.model.bookmark.BookmarkLocationResolver
import com.solviria.app.reader.model.bookmark.ReaderBookmark
import com.solviria.app.reader.model.bookmark.ReaderBookmarkType
import com.solviria.app.resource.R
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.util.cfi.CFIUtil

object BookmarkListBuilder {
    fun buildItems(
        context: Context,
        bookmarks: List<ReaderBookmark>,
        bookType: ReaderBookmarkType?,
        publication: Publication?
    ): List<BookmarkListUiState> {
        // A null book type yields an empty list whatever bookmarks are passed.
        return when (bookType) {
            ReaderBookmarkType.PDF -> buildPdfItems(context, bookmarks)
            ReaderBookmarkType.TXT -> buildTxtItems(context, bookmarks, publication)
            ReaderBookmarkType.EPUB -> buildEpubItems(context, bookmarks)
            null -> emptyList()
        }
    }

    private fun buildPdfItems(
        context: Context,
        bookmarks: List<ReaderBookmark>
    ): List<BookmarkListUiState> {
        // Bookmarks without a page sort last. The label adds one to the stored page, so a stored 0
        // shows as 1, and a missing page becomes -1 + 1 = 0.
        return bookmarks
            .sortedBy { it.page ?: Int.MAX_VALUE }
            .map { bookmark ->
                val pageNumber = ((bookmark.page ?: -1) + 1).coerceAtLeast(0)
                BookmarkListUiState.Item(
                    bookmark = bookmark,
                    secondaryText = context.getString(R.string.str_reader_bookmark_pdf_page, pageNumber),
                    timeText = formatTimestamp(context, bookmark.clientOperationTime)
                )
            }
    }

    private fun buildTxtItems(
        context: Context,
        bookmarks: List<ReaderBookmark>,
        publication: Publication?
    ): List<BookmarkListUiState> {
        // Each key puts missing values last. The id is the final tiebreaker, so bookmarks at the
        // same position and time still get a fixed order.
        val sorted = bookmarks.sortedWith(
            compareBy(
                { it.chapterIndex ?: Int.MAX_VALUE },
                { it.charOffsetInChapter ?: Int.MAX_VALUE },
                { it.charIndex ?: Int.MAX_VALUE },
                { it.clientOperationTime },
                { it.id }
            )
        )
        // A LinkedHashMap keeps groups in the order their first sorted bookmark appears, so
        // sections follow reading order.
        val grouped = LinkedHashMap<String, MutableList<ReaderBookmark>>()
        sorted.forEach { bookmark ->
            val groupKey = publication?.let {
                // Without a publication, or when no group meta is found, the key is built from the
                // bookmark id, so that bookmark forms a group of its own.
                BookmarkLocationResolver.groupMetaForTxt(it, bookmark.chapterIndex, bookmark.charIndex)?.key
            } ?: "txt:${bookmark.id}"

            grouped.getOrPut(groupKey) { mutableListOf() }.add(bookmark)
        }
        return buildGroupItems(context, grouped)
    }

    private fun buildEpubItems(
        context: Context,
        bookmarks: List<ReaderBookmark>
    ): List<BookmarkListUiState> {
        val sorted = sortBookmarks(bookmarks)
        val grouped = LinkedHashMap<String, MutableList<ReaderBookmark>>()
        // This uses the same fallback as TXT, with an "epub:" prefix, so ungrouped bookmarks never
        // share a key.
        sorted.forEach { bookmark ->
            val key = BookmarkLocationResolver.groupMetaForBookmark(bookmark)?.key ?: "epub:${bookmark.id}"
            grouped.getOrPut(key) { mutableListOf() }.add(bookmark)
        }
        return buildGroupItems(context, grouped)
    }

    private fun buildGroupItems(
        context: Context,
        grouped: Map<String, List<ReaderBookmark>>
    ): List<BookmarkListUiState> {
        return buildList {
            // The title is the first non-blank chapter in the group. A group whose bookmarks all
            // lack a chapter gets no Section row, only its items.
            grouped.values.forEach { group ->
                val groupTitle = group.firstOrNull { it.chapter.isNotBlank() }?.chapter
                // Each group's rows are built in an inner list and then appended, so a section and
                // its items stay together in the output.
                buildList {
                    if (!groupTitle.isNullOrBlank()) {
                        add(BookmarkListUiState.Section(groupTitle))
                    }
                    // When the content is null or blank, the secondary text shows "--".
                    addAll(group.map { bookmark ->
                        BookmarkListUiState.Item(
                            bookmark = bookmark,
                            secondaryText = bookmark.content?.takeIf { it.isNotBlank() } ?: "--",
                            timeText = formatTimestamp(context, bookmark.clientOperationTime)
                        )
                    })
                }.also { addAll(it) }
            }
        }
    }

    /**
     * Keeps a bookmark together with its parsed CFI and chapter path, so the comparator does not
     * reparse them on every comparison.
     */
    private data class EpubBookmarkOrderMeta(
        val bookmark: ReaderBookmark,
        val parsedCfi: CFIUtil.ParsedCfi?,
        val chapterPathSegments: List<Int>?
    )

    private fun sortBookmarks(bookmarks: List<ReaderBookmark>): List<ReaderBookmark> {
        /**
         * A null or blank CFI leaves parsedCfi null, which later sorts that bookmark after any
         * bookmark that has one.
         */
        val metaList = bookmarks.map { bookmark ->
            val parsed = bookmark.cfi?.takeIf { it.isNotBlank() }?.let(Reader::parseCfi)
            EpubBookmarkOrderMeta(
                bookmark = bookmark,
                parsedCfi = parsed,
                chapterPathSegments = parseChapterPath(bookmark.chapterCfiPath)
            )
        }

        /**
         * Compares the segments element by element as numbers. [4,10] sorts after [4,2]. When one
         * path is a prefix of the other, as with [4,2] and [4,2,6], the shorter one sorts first.
         */
        fun compareChapterPaths(left: List<Int>, right: List<Int>): Int {
            val size = minOf(left.size, right.size)
            for (i in 0 until size) {
                val diff = left[i].compareTo(right[i])
                if (diff != 0) {
                    return diff
                }
            }
            return left.size.compareTo(right.size)
        }

        /**
         * Compares the spine values, then the chapter path segments; at each step a missing value
         * sorts after a present one, as the PDF and TXT lists do. Returns 0 when neither decides,
         * so the caller can try the next criterion.
         */
        fun compareCfi(left: EpubBookmarkOrderMeta, right: EpubBookmarkOrderMeta): Int {
            val leftSpine = left.parsedCfi?.packagePath?.spineCFIIndex
            val rightSpine = right.parsedCfi?.packagePath?.spineCFIIndex
            // If exactly one side has a spine value, that side sorts first. Equal or both-missing
            // spines fall through to the path check.
            if ((leftSpine == null) != (rightSpine == null)) return if (leftSpine == null) 1 else -1
            if (leftSpine != null && rightSpine != null && leftSpine != rightSpine) {
                return leftSpine.compareTo(rightSpine)
            }

            val leftSegments = left.chapterPathSegments
            val rightSegments = right.chapterPathSegments
            if ((leftSegments == null) != (rightSegments == null)) return if (leftSegments == null) 1 else -1
            if (leftSegments != null && rightSegments != null) {
                val pathDiff = compareChapterPaths(leftSegments, rightSegments)
                if (pathDiff != 0) {
                    return pathDiff
                }
            }
            return 0
        }

        /**
         * Returns 0 when either CFI failed to parse. Any result other than before or after is also
         * treated as a tie, which leaves the decision to operation time.
         */
        fun compareCfiResult(left: EpubBookmarkOrderMeta, right: EpubBookmarkOrderMeta): Int {
            val leftParsed = left.parsedCfi
            val rightParsed = right.parsedCfi
            if (leftParsed == null || rightParsed == null) {
                return 0
            }
            return when (val result = CFIUtil.compareRanges(leftParsed, rightParsed)) {
                CFIUtil.CfiCompareResult.A_BEFORE_B -> -1
                CFIUtil.CfiCompareResult.A_AFTER_B -> 1
                else -> 0
            }
        }


        /**
         * The order is spine, then chapter path, then full CFI, then operation time. Missing data
         * sorts last at each step, so bookmarks without a CFI follow those with one, ordered among
         * themselves by operation time.
         */
        return metaList
            .sortedWith { left, right ->
                val cfiCompare = compareCfi(left, right)
                if (cfiCompare != 0) return@sortedWith cfiCompare
                val resultCompare = compareCfiResult(left, right)
                if (resultCompare != 0) return@sortedWith resultCompare
                // The last tiebreak is operation time only. Because sortedWith is stable,
                // bookmarks with equal times keep their input order.
                left.bookmark.clientOperationTime.compareTo(right.bookmark.clientOperationTime)
            }.map { it.bookmark }
    }

    /**
     * Drops everything from the first '[' onward and splits on '/', silently skipping non-numeric
     * segments. After stripping, "/4/10[ch]" gives [4,10]. The result is null when no integer
     * remains.
     */
    private fun parseChapterPath(path: String?): List<Int>? {
        if (path.isNullOrBlank()) return null
        return CFIUtil.stripPackagePath(path)
            .substringBefore('[')
            .split("/")
            .filter { it.isNotBlank() }
            .mapNotNull { it.toIntOrNull() }
            .takeIf { it.isNotEmpty() }
    }

    private fun formatTimestamp(context: Context, timestamp: Long): String {
        // A zero or negative timestamp is shown as "--".
        if (timestamp <= 0L) return "--"
        // The years are compared as formatted strings in the default locale. A time from the
        // current year leaves out the year, so it appears as "MM-dd HH:mm" rather than "yyyy-MM-dd
        // HH:mm".
        val currentYear = java.text.SimpleDateFormat("yyyy", java.util.Locale.getDefault())
            .format(java.util.Date())
        val timeYear = java.text.SimpleDateFormat("yyyy", java.util.Locale.getDefault())
            .format(java.util.Date(timestamp))
        // Follows the device's 24-hour setting; otherwise an AM/PM marker comes before an hour
        // without a leading zero.
        val hourPattern = if (android.text.format.DateFormat.is24HourFormat(context)) "HH:mm" else "a h:mm"
        val pattern = if (currentYear == timeYear) {
            "MM-dd $hourPattern"
        } else {
            "yyyy-MM-dd $hourPattern"
        }
        return java.text.SimpleDateFormat(pattern, java.util.Locale.getDefault()).format(java.util.Date(timestamp))
    }
}
