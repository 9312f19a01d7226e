/*
 * Holds the select-group dialog state; groupId stays null unless one is passed.
 */
package com.solviria.app.reader.page.uistate

data class ShowSelectGroupDialogUiState(
    val show: Boolean,
    val groupId: Int? = null

)
