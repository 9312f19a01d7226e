/*
 * Three AI result kinds whose integer values run from 2 to 4.
 */
package com.solviria.app.page.search.normal.fragment.result.ai.uistate

enum class AISearchResultType(val value: Int) {
    BOOK_INFO(2),
    GROUP_HEADER(3),
    SUGGESTION(4)
}
