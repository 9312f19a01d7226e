/*
 * Starts a translation-aware layout of the current chapter and attaches the callback that will
 * apply it. appliedSnapshot starts as the requested snapshot and is replaced by whatever
 * onTranslationPrepared reports, and the callback reads it on completion. A layout that has become
 * stale is cancelled before it is registered. On coroutine cancellation, any layout already
 * started is cancelled and the exception is rethrown.
 */
package com.solviria.reader.nativ.navigator

import app.translation.NativeTranslationSnapshot
import com.solviria.reader.nativ.legado.data.entities.Book
import com.solviria.reader.nativ.legado.data.entities.BookChapter
import com.solviria.reader.nativ.legado.ui.book.read.page.ReadView
import com.solviria.reader.nativ.legado.ui.book.read.page.entities.TextChapter
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

internal suspend fun CoroutineScope.relayoutCurrentChapterForTranslation(
    fragment: NativeNavigatorFragment,
    snapshot: NativeTranslationSnapshot,
    book: Book,
    chapters: List<BookChapter>,
    centerIndex: Int,
    generation: Long,
    revision: Long,
    rv: ReadView,
) {
    val appliedSnapshot = Ref.ObjectRef<NativeTranslationSnapshot>()
    appliedSnapshot.element = snapshot
    var chapter: TextChapter? = null
    try {
        // A null chapter ends the call with nothing registered.
        chapter = fragment.layoutChapter(
            book = book,
            chapters = chapters,
            chapterIndex = centerIndex,
            translationSnapshotOverride = snapshot,
            onTranslationPrepared = { appliedSnapshot.element = it },
            layoutScope = this,
        ) ?: return

        ensureActive()
        // Either a newer relayout or a newer translation revision makes this layout stale.
        if (generation != fragment.currentChapterRelayoutGeneration.get() ||
            revision != fragment.translationRelayoutRevision
        ) {
            chapter.cancelLayout()
            return
        }
        // The chapter is registered before the listener is set, so the callback's identity check
        // can clear it.
        fragment.currentChapterRelayout = chapter
        chapter.progressListener = RelayoutCurrentChapterForTranslationCallback(
            rv = rv,
            fragment = fragment,
            chapter = chapter,
            generation = generation,
            revision = revision,
            book = book,
            centerIndex = centerIndex,
            chapters = chapters,
            appliedSnapshot = appliedSnapshot,
        )
    } catch (error: CancellationException) {
        // chapter is still null if cancellation arrived inside layoutChapter, so the safe call
        // skips cancelLayout.
        chapter?.cancelLayout()
        throw error
    }
}
