/*
 * Maps each home book display mode to fixed RecyclerView view type numbers: 402 or 403 for book
 * rows, and 400 or 401 for span rows.
 */
package app.home.adapter

import com.solviria.app.page.home.uistate.HomeAllBookDisplayMode

object DisplayModeMapper {
    fun toBookViewType(mode: HomeAllBookDisplayMode): Int = when (mode) {
        HomeAllBookDisplayMode.LIST -> 402
        HomeAllBookDisplayMode.GRID -> 403
    }

    fun toSpanViewType(mode: HomeAllBookDisplayMode): Int = when (mode) {
        HomeAllBookDisplayMode.LIST -> 400
        HomeAllBookDisplayMode.GRID -> 401
    }
}
