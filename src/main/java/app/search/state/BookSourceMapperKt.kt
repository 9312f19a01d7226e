/*
 * Maps a book source to its list-item UI state and back, with enable carried as checked.
 */
package app.search.state

import android.content.Context
import app.image.source.TextSpec
import com.solviria.app.data.model.domain.search.BookSourceInfo

fun BookSourceInfo.BookSource.toBookSourceUiState(
    onClickAction: (BookSourceUiState) -> Unit,
): BookSourceUiState {
    return BookSourceUiState(
        id = this.id,
        name = TextSpec.FromString(this.name),
        checked = this.enable,
        onClickAction = onClickAction,
    )
}

/**
 * A Context is needed because the name is held as a TextSpec and has to be resolved to a String
 * for the domain model.
 */
fun BookSourceUiState.toBookSource(context: Context): BookSourceInfo.BookSource {
    return BookSourceInfo.BookSource(
        id = this.id,
        name = this.name.resolve(context).toString(),
        enable = this.checked,
    )
}
