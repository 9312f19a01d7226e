/*
 * States a translation can be in, from the untranslated original to success or failure.
 */
package com.solviria.reader.nativ.translation

enum class NativeTranslationStatus {
    ORIGINAL,
    WAITING,
    TRANSLATING,
    SUCCESS,
    FAILED
}
