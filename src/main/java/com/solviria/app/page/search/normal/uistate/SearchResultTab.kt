/*
 * Tabs of the search result screen; the traditional fragment has no child for AI.
 */
package com.solviria.app.page.search.normal.uistate

enum class SearchResultTab {
    ALL,
    EBOOK,
    WEB,
    AI,
}
