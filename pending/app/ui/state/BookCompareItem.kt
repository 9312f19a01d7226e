package app.ui.state

import com.solviria.app.data.model.domain.BaseCompareModel
import com.solviria.app.ui.list.ListItem

/**
 * Sealed, so every list row type is declared in this module and a when over it can be exhaustive.
 */
sealed interface BookCompareItem : ListItem, BaseCompareModel {
    // Book
    val bookId: Long
    val title: String
    val score: Double

    // Timestamp
    val updatedAt: Long
    val createdAt: Long

    val isChecked: Boolean
}
