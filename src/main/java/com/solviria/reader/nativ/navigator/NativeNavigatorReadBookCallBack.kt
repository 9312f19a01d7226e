/*
 * Adapts ReadBook's global callback events to one NativeNavigatorFragment. Content updates move
 * its ReadView and reapply any pending TTS marks and highlight decorations. Book, page and
 * chapter-list changes emit the current locator to paginationListener. Opening a chapter either
 * lays out local chapters again or goes through the online source. The code reads and clears
 * shared state: ReadBook's globals and the fragment's pending and fresh flags.
 */
package com.solviria.reader.nativ.navigator

import com.solviria.reader.nativ.legado.model.ReadBook

import android.util.Log
import com.solviria.reader.nativ.legado.data.entities.Book
import com.solviria.reader.nativ.legado.data.entities.BookProgress

/**
 * ReadBook 全局状态与本 Fragment 的回调适配
 */
class NativeNavigatorReadBookCallBack(
    private val fragment: NativeNavigatorFragment
) : ReadBook.CallBack {
    /**
     * Does nothing when the fragment has no ReadView. Otherwise it runs the view work directly on
     * the main looper, or posts it to the ReadView from other threads.
     */
    override fun upContent(relativePosition: Int, resetPageOffset: Boolean, success: (() -> Unit)?) {
        Log.d(
            "NativeBoot",
            "ReadBook.callBack.upContent relPos=$relativePosition resetOffset=$resetPageOffset durChapterIndex=${ReadBook.durChapterIndex}"
        )
        val rv = fragment.readView ?: return
        fun runOnView() {
            rv.moveToPosition(relativePosition, resetPageOffset)
            success?.invoke()
            if (fragment.pendingTtsUtterance.isNotEmpty() || fragment.pendingTtsToken.isNotEmpty()) {
                // Each fresh flag is read and cleared in one step. A freshly set utterance or
                // token is skipped once and reapplied on later updates. For example, the first
                // update after setting a token skips it, and the next update reapplies it.
                val uticFresh = fragment.ttsUtteranceFresh.also { fragment.ttsUtteranceFresh = false }
                val tokenFresh = fragment.ttsTokenFresh.also { fragment.ttsTokenFresh = false }
                val uticReapplied = !uticFresh
                    && fragment.pendingTtsUtterance.isNotEmpty()
                    && fragment.reapplyTtsUtteranceOnCurrentChapter()
                // The token reapply call comes before the `||`, so it runs even when the utterance
                // was already reapplied.
                val reapplied = if (!tokenFresh && fragment.pendingTtsToken.isNotEmpty()) {
                    fragment.reapplyTtsTokenOnCurrentChapter() || uticReapplied
                } else uticReapplied
                if (reapplied) {
                    // Redraws the marks and keeps the current page offset instead of resetting it.
                    rv.invalidateContent()
                    rv.moveToPosition(resetPageOffset = false)
                }
            }
            if (ReadBook.isPendingHighlightUpdate) {
                // Clears the flag before the checks, so one pending request is consumed even when
                // nothing is reapplied.
                ReadBook.isPendingHighlightUpdate = false
                val ch = ReadBook.curTextChapter
                if (ch != null && fragment.pendingHighlightDecorations.isNotEmpty()) {
                    val chapterRevision = ch.appliedHighlightDecorationRevision
                    val wantRevision = fragment.highlightDecorationRevision
                    // Decorations are reapplied only when the chapter's applied revision differs
                    // from the fragment's current one.
                    if (chapterRevision != wantRevision) {
                        val had = fragment.hasHighlightDecoration(ch)
                        fragment.reapplyHighlightDecorationsOnChapter(ch)
                        // Redraws if decorations existed before or after, so a removal also
                        // refreshes the view.
                        if (had || fragment.hasHighlightDecoration(ch)) {
                            rv.invalidateContent()
                            rv.moveToPosition(resetPageOffset = false)
                        }
                    }
                }
            }
        }
        if (android.os.Looper.myLooper() == android.os.Looper.getMainLooper()) runOnView()
        else rv.post { runOnView() }
    }

    /**
     * Does not wait for the view work: off the main thread, upContent only posts it, so it may run
     * after this returns.
     */
    suspend fun upContentAwait(
        relativePosition: Int,
        resetPageOffset: Boolean,
        success: (() -> Unit)?
    ) {
        upContent(relativePosition, resetPageOffset, success)
    }

    override fun onLayoutCompleted() {}

    override fun onLayoutException(e: Throwable) {}

    fun contentLoadFinish() {
        /* no-op */
    }

    fun upMenuView() { /* no-op */ }

    override fun upPageAnim(upRecorder: Boolean) {
        fragment.readView?.upPageAnim(upRecorder)
    }

    override fun notifyBookChanged() {
        val previousChapterIndex = ReadBook.durChapterIndex
        // A short book here means the current chapter is completely laid out with exactly one
        // page.
        val wasShortBook = ReadBook.curTextChapter?.isCompleted == true && ReadBook.curTextChapter?.pageSize == 1
        Log.d(
            "NativeBoot",
            "ReadBook.callBack.notifyBookChanged durChapterIndex=$previousChapterIndex " +
                "prevNull=${ReadBook.prevTextChapter == null} nextNull=${ReadBook.nextTextChapter == null}"
        )
        if (wasShortBook) {
            // 单页章节：立即预分页
            fragment.preloadForPaginationMode(previousChapterIndex)
        }
        // Emits the locator after the next animation frame. A non-short chapter is preloaded 240
        // ms later.
        fragment.readView?.postOnAnimation {
            // Skips stale work if the reader moved to another chapter in the meantime. The same
            // check guards the delayed preload.
            if (ReadBook.durChapterIndex != previousChapterIndex) return@postOnAnimation
            fragment.emitCurrentLocator()
            fragment.paginationListener?.onPageChanged(fragment._currentLocator.value)
            if (!wasShortBook) {
                fragment.readView?.postDelayed({
                    if (ReadBook.durChapterIndex == previousChapterIndex) {
                        fragment.preloadForPaginationMode(previousChapterIndex)
                    }
                }, 240L)
            }
        }
    }

    override fun pageChanged() {
        fragment.emitCurrentLocator()
        fragment.paginationListener?.onPageChanged(fragment._currentLocator.value)
    }

    override fun loadChapterList(book: Book) {
        Log.d("NativeBoot", "ReadBook.callBack.loadChapterList durChapterIndex=${ReadBook.durChapterIndex}")
        fragment.relayoutCurrentAndAdjacent()
        fragment.emitCurrentLocator()
        fragment.paginationListener?.onPageChanged(fragment._currentLocator.value)
    }

    fun cancelSelect() {
        /* no-op */
    }

    override fun openChapter(index: Int, position: Int, success: (() -> Unit)?): Boolean {
        // A local chapter is laid out again at ReadBook's position (the relayout applies it and its pending jump).
        if (fragment.onlineChapterSource == null) fragment.relayoutCurrentAndAdjacent()
        else fragment.openOnlineChapter(index, position, success ?: {})
        // Always reports the chapter as opened. The success callback reaches only the online path.
        return true
    }

    fun sureNewProgress(progress: BookProgress) {
        // no-op
    }
}
