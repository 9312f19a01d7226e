/*
 * Translation display modes with stable integer codes for storage; a null or unknown code falls
 * back to BILINGUAL.
 */
package com.solviria.app.reader.translation

/**
 * 翻译展示模式
 */
enum class TranslationDisplayMode(val persistedValue: Int) {
    BILINGUAL(0),
    TRANSLATION_ONLY(1);

    companion object {
        fun fromPersistedValue(value: Int?): TranslationDisplayMode {
            return entries.firstOrNull { it.persistedValue == value } ?: BILINGUAL
        }
    }
}
