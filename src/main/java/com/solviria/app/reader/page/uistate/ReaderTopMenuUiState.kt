/*
 * Immutable reader top menu state: ebook conversion and translation button states, web book flags,
 * and the add-to-shelf label resource.
 */
package com.solviria.app.reader.page.uistate

import com.solviria.app.resource.R

data class ReaderTopMenuUiState(
    val convertEbookUiState: ConvertEbookUiState,
    val translationButtonUiState: TranslationButtonUiState = TranslationButtonUiState(),
    val showWebBookActions: Boolean = false,
    val showAddToShelf: Boolean = false,
    val addToShelfEnabled: Boolean = false,
    val addToShelfTextRes: Int = R.string.str_add_to_shelf,
) {
    /**
     * Derived from the label resource alone, not from the shelf visibility or enabled flags.
     */
    val isWebBookAlreadyAdded: Boolean
        get() = addToShelfTextRes == R.string.str_reader_add_webbook_already
}
