/*
 * Three recommendation kinds, each paired with a fixed integer value.
 */
package com.solviria.app.page.search.normal.fragment.recommend.uistate

internal enum class SearchRecommendType(val value: Int) {
    GROUP(0),
    PROMPT(1),
    RECORD(2)
}
