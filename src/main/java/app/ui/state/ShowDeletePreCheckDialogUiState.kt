/*
 * Holds shared and normal books, optional warning texts, and a delete callback that gets the
 * chosen books and a flag for whether any of them is shared.
 */
package app.ui.state

import app.image.source.TextSpec
import com.solviria.app.reader.data.model.share.ShareBook

data class ShowDeletePreCheckDialogUiState(
    val shareBooks: List<ShareBook>,
    val normalBooks: List<ShareBook>,
    val warningString: TextSpec? = null,
    val warningClickTipString: TextSpec? = null,
    val actionAfterClickDeleteBtn: ((deleteBooks: List<ShareBook>, containsSharedBook: Boolean) -> Unit)?,
)
