/*
 * Holds a novel's online chapter list and a starting chapter index together as one immutable
 * snapshot. The snapshot is replaced through update, and a single listener is notified only when
 * the contents actually change. Each read of the list or the index goes to whichever snapshot is
 * current, so a reader never pairs a new list with an old index. The class also turns the list
 * into BookChapter entries and copies titles onto chapters matched by URL.
 */
package com.solviria.reader.nativ.online

import com.solviria.reader.nativ.legado.data.entities.BookChapter

/** 网络小说章节列表和初始章节索引。 */
class ChapterList(
    chapters: List<NativeOnlineChapter>,
    initialChapterIndex: Int,
) {
    private data class Snapshot(
        val chapters: List<NativeOnlineChapter>,
        val initialChapterIndex: Int,
    )

    /**
     * The snapshot is replaced whole rather than mutated, and it is volatile so a swap made on one
     * thread is seen by readers on other threads.
     */
    @Volatile
    private var snapshot = Snapshot(
        chapters = chapters.toList(),
        initialChapterIndex = initialChapterIndex.clampedIndex(chapters),
    )

    @Volatile
    private var changeListener: (() -> Unit)? = null

    val chapters: List<NativeOnlineChapter>
        get() = snapshot.chapters

    val index: Int
        get() = snapshot.initialChapterIndex

    /** Number of chapters. */
    val size: Int
        get() = snapshot.chapters.size

    fun withChapterTitle(chapter: BookChapter): BookChapter {
        val title = snapshot.chapters.firstOrNull { it.url == chapter.url }?.title
        if (title.isNullOrBlank()) return chapter
        return chapter.copy(title = title)
    }

    fun update(
        chapters: List<NativeOnlineChapter>,
        initialChapterIndex: Int,
    ) {
        // An empty list is ignored, so once the list is non-empty, update can never make it empty.
        if (chapters.isEmpty()) return
        val next = Snapshot(
            chapters = chapters.toList(),
            initialChapterIndex = initialChapterIndex.clampedIndex(chapters),
        )
        if (snapshot == next) return
        snapshot = next
        changeListener?.invoke()
    }

    /** Called after [update] changed the list; null for none. */
    var onChapterListChanged: (() -> Unit)?
        get() = changeListener
        set(value) { changeListener = value }

    fun setChangeListener(listener: () -> Unit) {
        changeListener = listener
    }

    fun toBookChapters(bookUrl: String): List<BookChapter> {
        return snapshot.chapters.mapIndexed { chapterIndex, chapter ->
            BookChapter(
                url = chapter.url,
                title = chapter.title,
                bookUrl = bookUrl,
                index = chapterIndex,
                isVolume = false,
            )
        }
    }

    private fun Int.clampedIndex(chapters: List<NativeOnlineChapter>): Int {
        // For example, index 7 with 5 chapters gives 4, a negative index gives 0, and an empty
        // list also gives 0.
        return coerceIn(0, chapters.lastIndex.coerceAtLeast(0))
    }
}
