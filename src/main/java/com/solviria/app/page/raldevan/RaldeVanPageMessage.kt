/*
 * Lists the page-level conditions that the table-of-contents screen shows as a message.
 */
package com.solviria.app.page.raldevan

enum class RaldeVanPageMessage {
    INVALID_URL,
    LOAD_TOC_FAILED,
    EMPTY_TOC
}
