/*
 * Which text a highlight covers: the source, the translation, or both.
 */
package com.solviria.reader.nativ.translation

enum class NativeTranslationHighlightCoverageMode {
    SOURCE_ONLY,
    SOURCE_AND_TRANSLATION,
    TRANSLATION_ONLY
}
