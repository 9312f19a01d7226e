package org.readium.adapter.txtlegado.navigator.legado.page.provider

/**
 * Pages around the reading position, as the page view asks for them while turning
 * (implemented by [PageTurnProvider] over a [ReadingDataSource]).
 */
abstract class PageProviderBase<DATA>(protected val dataSource: ReadingDataSource) {

    abstract fun currentPage(): DATA

    abstract fun nextPage(): DATA

    /** The page after the next one (shown under the turning page). */
    abstract fun secondNextPage(): DATA

    abstract fun prevPage(): DATA

    abstract fun hasNextPage(): Boolean

    abstract fun hasSecondNextPage(): Boolean

    abstract fun hasPrevPage(): Boolean

    /** Moves the reading position one page on; false when there is no next page. */
    abstract fun moveNext(upContent: Boolean): Boolean

    /** Moves the reading position one page back; false when there is no previous page. */
    abstract fun movePrev(upContent: Boolean): Boolean
}
