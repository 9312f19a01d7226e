/*
 * Ways to lay out translated text: beside the source, or the translation alone.
 */
package com.solviria.reader.nativ.translation

enum class NativeTranslationDisplayMode {
    BILINGUAL,
    TRANSLATION_ONLY
}
