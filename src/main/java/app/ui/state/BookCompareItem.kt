package app.ui.state

import com.solviria.app.data.model.domain.BaseCompareModel
import com.solviria.app.ui.list.ListItem

/**
 * A row of the library list, a book or a group, sortable by its times, title and progress.
 */
interface BookCompareItem : ListItem, BaseCompareModel {
    // Creation time (for a group, its newest book's)
    val createdTime: Long
    val compareTitle: String
    val score: Double

    // Timestamp
    val updatedAt: Long
    // Pin time: pinned rows sort by when they were pinned
    val createdAt: Long
    val isPinned: Boolean

    val viewType: Int
    override val itemViewType: Int get() = viewType
    // The binding list adapter takes its view type from layoutResId; the list maps it to a layout.
    override val layoutResId: Int get() = viewType

    val isChecked: Boolean
}
