/*
 * Holds one library group as a row on the all-books page. It supplies the sort keys that
 * BookCompareItem needs, such as the latest creation time, read progress and last-read time, by
 * taking the maximum over its books. It caches each result the first time a non-null value is
 * found. It also lets the list run a supplied action and check a supplied predicate, measures the
 * item height once, and defines equality over its display fields only.
 */
package com.solviria.app.page.home.uistate

import app.home.adapter.DisplayModeMapper
import android.content.Context
import app.ui.binding.ImageResData
import app.image.source.ColorSpec
import com.solviria.app.data.model.domain.group.LibraryGroupInfo
import com.solviria.app.resource.R
import app.ui.state.BookCompareItem

class HomeAllBookGroupUiState(
    val groupInfo: LibraryGroupInfo,
    private val displayMode: HomeAllBookDisplayMode = HomeAllBookDisplayMode.default(),
    val checkable: Boolean = false,
    val showCheckBox: Boolean = false,
    var itemViewBgColor: ColorSpec = ColorSpec.FromResource(R.color.core_color_page_bg),
    private val cover: ImageResData = ImageResData(),
    var showCoverMaskView: Boolean = false,
    override var isChecked: Boolean = false,
    private val pinned: Boolean = false,
    private val pinTime: Long = 0,
    val showPinnedMark: Boolean = false,
    private var itemHeight: Float = 0f,
) : BookCompareItem {
    // Computed from the books on first access and cached afterwards.
    private var cachedCreatedAt: Long? = null
    private var cachedLastReadAt: Long? = null
    private var cachedReadProgress: Double? = null

    /**
     * Books are not part of equals, hashCode or toString. Null is treated like an empty group
     * throughout.
     */
    var books: List<HomeAllBookUiState>? = null

    /**
     * Defaults are a no-op action and a predicate that always returns false, until the caller
     * assigns real ones.
     */
    var action: (HomeAllBookGroupUiState) -> Unit = {}
    var condition: (HomeAllBookGroupUiState) -> Boolean = { false }

    /**
     * Uses the newest createdAtMillis among the books, e.g. books created at 100 and 250 give 250.
     * When no book has a value, it returns groupInfo.createdAt without caching it.
     */
    override val createdTime: Long get() {
        cachedCreatedAt?.let { return it }
        val createdAt = books.orEmpty()
            .mapNotNull { it.createdAtMillis }
            .maxOrNull()
            ?.also { cachedCreatedAt = it }
        return createdAt ?: groupInfo.createdAt
    }

    /**
     * The creation-time sort key here is pinTime, not the group's creation time.
     */
    override val createdAt: Long get() {
        return pinTime
    }

    override val isPinned: Boolean get() {
        return pinned
    }

    override val compareTitle: String get() {
        return groupInfo.name
    }

    /**
     * The score is the highest readProgress of any book, e.g. 0.3 and 0.8 give 0.8. A group with
     * no books scores 0.0, and that result is not cached.
     */
    override val score: Double get() {
        cachedReadProgress?.let { return it }
        val latestProgress = books.orEmpty()
            .map { it.readProgress }
            .maxOrNull()
            ?.also { cachedReadProgress = it }
        return latestProgress ?: 0.0
    }

    override val viewType: Int get() {
        return DisplayModeMapper.toSpanViewType(displayMode)
    }

    /**
     * The latest lastReadAtMillis of the books, or 0L when none has one. Once cached, later
     * changes to books are not read again.
     */
    override val updatedAt: Long get() {
        cachedLastReadAt?.let { return it }
        val lastReadAt = books.orEmpty()
            .mapNotNull { it.lastReadAtMillis }
            .maxOrNull()
            ?.also { cachedLastReadAt = it }
        return lastReadAt ?: 0L
    }

    override val compareValue: Long get() {
        return groupInfo.updatedAt
    }

    /**
     * A null book list counts as 0 in the formatted string.
     */
    fun bookCountText(context: Context): String {
        val bookCount = books?.size ?: 0
        return context.getString(R.string.str_library_group_book_count, bookCount)
    }

    /**
     * An index past the end, or a null list, gives a blank HomeAllBookUiState instead of throwing.
     * Use hasBookAt to tell a blank placeholder from a real book.
     */
    fun bookAt(index: Int): HomeAllBookUiState {
        return books?.getOrNull(index) ?: HomeAllBookUiState()
    }

    fun hasBookAt(index: Int): Boolean {
        return books?.getOrNull(index) != null
    }

    fun runAction() {
        action(this)
    }

    fun checkCondition(): Boolean {
        return condition(this)
    }

    /**
     * The height is measured once and reused while it stays positive. It is the y size of a cover
     * in a three-column layout with dp_9 start and end margins and dp_9 dividers.
     */
    fun measureItemHeight(context: Context): Float {
        if (itemHeight > 0f) return itemHeight
        itemHeight = HomeAllBookUiState.calculateCoverSize(
            context = context,
            marginStart = context.resources.getDimension(com.solviria.app.core.R.dimen.dp_9),
            marginEnd = context.resources.getDimension(com.solviria.app.core.R.dimen.dp_9),
            dividerW = context.resources.getDimension(com.solviria.app.core.R.dimen.dp_9),
            columnCount = 3,
        ).y
        return itemHeight
    }

    /**
     * Compares only the constructor display fields. Books, action, condition and the cached sort
     * values are ignored, so two groups with different books can be equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is HomeAllBookGroupUiState) return false
        if (groupInfo != other.groupInfo) return false
        if (displayMode != other.displayMode) return false
        if (checkable != other.checkable) return false
        if (showCheckBox != other.showCheckBox) return false
        if (itemViewBgColor != other.itemViewBgColor) return false
        if (cover != other.cover) return false
        if (showCoverMaskView != other.showCoverMaskView) return false
        if (isChecked != other.isChecked) return false
        if (pinned != other.pinned) return false
        if (pinTime != other.pinTime) return false
        if (showPinnedMark != other.showPinnedMark) return false
        if (itemHeight.compareTo(other.itemHeight) != 0) return false
        return true
    }

    /**
     * Hashes the same fields that equals compares, in the same order, to keep the two consistent.
     */
    override fun hashCode(): Int {
        var result = groupInfo.hashCode()
        result = 31 * result + displayMode.hashCode()
        result = 31 * result + checkable.hashCode()
        result = 31 * result + showCheckBox.hashCode()
        result = 31 * result + itemViewBgColor.hashCode()
        result = 31 * result + cover.hashCode()
        result = 31 * result + showCoverMaskView.hashCode()
        result = 31 * result + isChecked.hashCode()
        result = 31 * result + pinned.hashCode()
        result = 31 * result + pinTime.hashCode()
        result = 31 * result + showPinnedMark.hashCode()
        result = 31 * result + itemHeight.hashCode()
        return result
    }

    override fun toString(): String {
        return "HomeAllBookGroupUiState(groupInfo=$groupInfo, displayMode=$displayMode, checkable=$checkable, showCheckBox=$showCheckBox, itemViewBgColor=$itemViewBgColor, cover=$cover, showCoverMaskView=$showCoverMaskView, isChecked=$isChecked, pinned=$pinned, pinTime=$pinTime, showPinnedMark=$showPinnedMark, itemHeight=$itemHeight)"
    }
}
