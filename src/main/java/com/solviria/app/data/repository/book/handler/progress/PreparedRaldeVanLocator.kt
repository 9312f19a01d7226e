/*
 * A saved locator rewritten against a chapter list, with the resolved chapter index and URL.
 */
package com.solviria.app.data.repository.book.handler.progress

data class PreparedRaldeVanLocator(
    val locatorJson: String,
    val chapterIndex: Int,
    val chapterUrl: String
)
