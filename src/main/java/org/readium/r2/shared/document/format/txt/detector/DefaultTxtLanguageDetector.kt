/*
 * Picks a language code for a text sample in up to three steps: on-device ML Kit identification,
 * then a count of letters by Unicode range, then the system locale. detectLanguage sets the order
 * and moves to the script count only when the ML Kit step returns null. Blank or too-small input
 * goes straight to systemLanguage. No state is kept between calls.
 */
package org.readium.r2.shared.document.format.txt.detector

import langid.LanguageIdentification
import langid.LanguageIdentificationOptions
import kotlinx.coroutines.tasks.await
import logging.AppLog
import java.util.Locale

/**
 * Default text language detector implementation
 * Support multiple detection methods:
 * 1. Android ML Kit on-device model to support most language recognition
 * 2. Script feature based detection (as fallback)
 * 3. Default to user system language (on-device recognition failure)
 */
class DefaultTxtLanguageDetector : TxtLanguageDetector {

    companion object {
        /**
         * Returned only when the default locale reports an empty language code.
         */
        private const val DEFAULT_LANGUAGE = "zh"
        private const val MLKIT_UNDETERMINED = "und"

    }

    /**
     * Detect language
     */
    override suspend fun detectLanguage(text: String): String {
        AppLog.info("DefaultTxtLanguageDetector detectLanguage: input length=${text.length}")

        // Blank input skips ML Kit and returns the locale language.
        if (text.isBlank()) return systemLanguage()

        // Android ML on-device detection
        detectLanguageWithMlKit(text)?.let { return it }

        // Script-based fallback
        AppLog.info("DefaultTxtLanguageDetector: ML Kit failed, use fallback")
        return detectLanguageByScript(text)
    }

    /**
     * Android ML Kit
     */
    private suspend fun detectLanguageWithMlKit(text: String): String? {

        // Any exception from building the client or from identification is logged and becomes
        // null, so a failure falls through to the script count instead of reaching the caller.
        return try {
            // A new client is built on each call with a 0.5 confidence threshold; below that
            // threshold ML Kit reports its undetermined code.
            val client = LanguageIdentification.getClient(
                LanguageIdentificationOptions.LanguageIdentificationOptionsBuilder()
                    .setThreshold(0.5f)
                    .build()
            )
            // The finally block closes the client whether or not await throws; a thrown error then
            // reaches the outer catch.
            val languageCode = try {
                client.identifyLanguage(text).await()
            } finally {
                client.close()
            }
            // The undetermined code becomes null so that detectLanguage tries the script fallback.
            if (languageCode != MLKIT_UNDETERMINED) {
                AppLog.info("DefaultTxtLanguageDetector: ML Kit detected=$languageCode")
                languageCode
            } else {
                AppLog.info("DefaultTxtLanguageDetector: ML Kit undetermined")
                null
            }
        } catch (e: Exception) {
            AppLog.error(e, "DefaultTxtLanguageDetector: ML Kit detection failed")
            null
        }
    }

    /**
     * Detect language by script
     */
    private fun detectLanguageByScript(text: String): String {
        if (text.isBlank()) return systemLanguage()

        var cjkCount = 0
        var hiraganaCount = 0
        var katakanaCount = 0
        var koreanCount = 0
        var latinCount = 0

        // Each UTF-16 char lands in at most one bucket; digits, spaces, punctuation and other
        // scripts are not counted.
        for (i in text.indices) {
            val char = text[i]
            when {
                char in '\u4E00'..'\u9FFF' -> cjkCount++               // Chinese
                char in '\u3040'..'\u309F' -> hiraganaCount++          // Japanese Hiragana
                char in '\u30A0'..'\u30FF' -> katakanaCount++          // Japanese Katakana
                char in '\uAC00'..'\uD7AF' -> koreanCount++            // Korean
                char in 'A'..'Z' || char in 'a'..'z' || char in '\u00C0'..'\u00FF' -> latinCount++ // Latin letter
                else -> {}
            }
        }

        // The total counts only bucketed letters, so a long run of digits and punctuation can
        // still fall under 10 and return the system language.
        val total = (cjkCount + hiraganaCount + katakanaCount + koreanCount + latinCount).toFloat()

        // If the sample is too small to detect accurately, return system language
        if (total < 10) {
            AppLog.info("DefaultTxtLanguageDetector: sample too small, return fallback language")
            return systemLanguage()
        }

        val cjkRatio = cjkCount / total
        val hiraganaRatio = hiraganaCount / total
        val katakanaRatio = katakanaCount / total
        val koreanRatio = koreanCount / total
        val latinRatio = latinCount / total

        AppLog.info(
            "DefaultTxtLanguageDetector: " +
                    "cjkRatio=$cjkRatio, " +
                    "hiraganaRatio=$hiraganaRatio, " +
                    "katakanaRatio=$katakanaRatio, " +
                    "hangulRatio=$koreanRatio, " +
                    "latinRatio=$latinRatio"
        )

        // Kana is checked before Hangul, and Hangul before Latin. CJK ideographs never pick a code
        // on their own: 17 ideographs plus 3 hiragana give a hiraganaRatio of 0.15, which returns
        // ja, while 20 ideographs alone return the system language. Latin must exceed 80 percent;
        // for example, 9 of 10 gives en.
        return when {
            hiraganaRatio > 0.1 || katakanaRatio > 0.1 -> "ja"
            koreanRatio > 0.1 -> "ko"
            latinRatio > 0.8 -> "en"
            else -> systemLanguage()
        }
    }

    /**
     * Get system language or default language
     */
    private fun systemLanguage(): String {
        val systemLang = Locale.getDefault().language
        return systemLang.ifEmpty { DEFAULT_LANGUAGE }
    }
}
