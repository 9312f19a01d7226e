/*
 * Lists the three outcomes of enabling book translation.
 */
package com.solviria.app.reader.translation

enum class BookTranslationEnableResult {
    SUCCESS,
    OFFLINE_WITHOUT_CACHE,
    FAILED,
}
