/*
 * Judges OCR page results from script-specific models by counting characters per Unicode block.
 * isTextInScript and hasStrongNonLatinEvidence supply the evidence. isHighConfidenceAccepted turns
 * that evidence into a yes/no gate. scorePage combines it with the detected language tag and the
 * text length into an integer, where a higher value means the text agrees better with the model's
 * script. Both public checks log their inputs and outcome through AppLog.
 */
package org.readium.r2.streamer.parser.pdf.ocr

import java.lang.Character.UnicodeBlock
import kotlin.math.roundToInt
import logging.AppLog

internal object PdfOcrResultScorer {
    /**
     * Only these five blocks count as Latin; BASIC_LATIN also holds digits, spaces and
     * punctuation, so those characters count too.
     */
    private val LATIN_UNICODE_BLOCKS = setOf(
        UnicodeBlock.BASIC_LATIN,
        UnicodeBlock.LATIN_1_SUPPLEMENT,
        UnicodeBlock.LATIN_EXTENDED_A,
        UnicodeBlock.LATIN_EXTENDED_B,
        UnicodeBlock.LATIN_EXTENDED_ADDITIONAL,
    )

    /**
     * Each non-Latin branch floors the letter count at 1 to avoid dividing by zero; text without
     * letters then has no script characters and fails.
     */
    fun isTextInScript(text: String, script: PdfOcrScript): Boolean = when (script) {
        PdfOcrScript.LATIN -> isLatinScriptText(text)
        PdfOcrScript.CHINESE -> meetsScriptRatio(
            letterCount = text.count { it.isLetter() }.coerceAtLeast(1),
            scriptCount = countCjkChars(text),
        )
        PdfOcrScript.JAPANESE -> meetsScriptRatio(
            letterCount = text.count { it.isLetter() }.coerceAtLeast(1),
            scriptCount = countKanaChars(text),
        )
        PdfOcrScript.KOREAN -> meetsScriptRatio(
            letterCount = text.count { it.isLetter() }.coerceAtLeast(1),
            scriptCount = countHangulChars(text),
        )
        PdfOcrScript.DEVANAGARI -> meetsScriptRatio(
            letterCount = text.count { it.isLetter() }.coerceAtLeast(1),
            scriptCount = countDevanagariChars(text),
            minRatio = 0.35,
        )
    }

    fun isHighConfidenceAccepted(result: PdfOcrPageResult): Boolean {
        val text = result.text.orEmpty()
        if (
            result.status != PdfOcrPageStatus.SUCCESS ||
            text.isBlank()
        ) {
            AppLog.log(
                "PdfOcrResultScorer: high confidence rejected by status/text " +
                    "filePath=${result.filePath} " +
                    "pageIndex=${result.pageIndex} " +
                    "model=${result.script.modelName} " +
                    "status=${result.status} " +
                    "textLength=${text.length}",
            )
            return false
        }
        val scriptEvidence = isTextInScript(text, result.script)
        val strongNonLatinEvidence = hasStrongNonLatinEvidence(text)
        // A LATIN result must also lack strong CJK, kana, Hangul or Devanagari evidence, while
        // other scripts need only their own script evidence.
        val accepted = if (result.script == PdfOcrScript.LATIN) {
            scriptEvidence && !strongNonLatinEvidence
        } else {
            scriptEvidence
        }
        AppLog.log(
            "PdfOcrResultScorer: high confidence evaluated " +
                "filePath=${result.filePath} " +
                "pageIndex=${result.pageIndex} " +
                "model=${result.script.modelName} " +
                "accepted=$accepted " +
                "textLength=${text.length} " +
                "languageTag=${result.languageTag} " +
                "scriptEvidence=$scriptEvidence " +
                "strongNonLatinEvidence=$strongNonLatinEvidence",
        )
        return accepted
    }

    /**
     * Example: a 500-character LATIN result that passes the Latin check and whose tag maps to
     * LATIN scores 10_000 + 2_000 + 500 − 0 = 12_500; length is capped at 4_000, so the highest
     * possible score is 16_000.
     */
    fun scorePage(result: PdfOcrPageResult): Int {
        if (result.status == PdfOcrPageStatus.FAILED) {
            // Any non-failed page scores at least 1 − 5_000 = −4_999, so a failure always ranks
            // below it.
            return -100_000
        }
        val text = result.text.orEmpty()
        if (result.status == PdfOcrPageStatus.EMPTY || text.isBlank()) {
            return 0
        }

        // A null or blank tag leaves detectedScript null, which removes the language bonus and
        // both tag-based penalties.
        val detectedScript = result.languageTag
            ?.takeIf { it.isNotBlank() }
            ?.let { PdfOcrScript.fromLanguageTag(it) }
        val scriptEvidenceBonus = if (isTextInScript(text, result.script)) 10_000 else 0
        val languageBonus = if (detectedScript == result.script) 2_000 else 0
        val textLengthScore = text.length.coerceAtMost(4_000)
        val mismatchPenalty = mismatchPenalty(result, detectedScript, text)

        val score = scriptEvidenceBonus + languageBonus + textLengthScore - mismatchPenalty
        AppLog.log(
            "PdfOcrResultScorer: score evaluated " +
                "filePath=${result.filePath} " +
                "pageIndex=${result.pageIndex} " +
                "model=${result.script.modelName} " +
                "languageTag=${result.languageTag} " +
                "detectedScript=${detectedScript?.modelName} " +
                "scriptEvidenceBonus=$scriptEvidenceBonus " +
                "languageBonus=$languageBonus " +
                "textLengthScore=$textLengthScore " +
                "mismatchPenalty=$mismatchPenalty",
        )
        return score
    }

    /**
     * Cases are tried in order: LATIN with strong non-Latin evidence costs 5_000, a tag of any
     * other script costs 2_000, and a Chinese tag on a Japanese model is kept out of that rule and
     * costs 5_000 instead.
     */
    private fun mismatchPenalty(
        result: PdfOcrPageResult,
        detectedScript: PdfOcrScript?,
        text: String,
    ): Int = when {
        result.script == PdfOcrScript.LATIN && hasStrongNonLatinEvidence(text) ->
            5_000
        detectedScript != null && detectedScript != result.script &&
                !(detectedScript == PdfOcrScript.CHINESE && result.script == PdfOcrScript.JAPANESE) ->
            2_000
        detectedScript == PdfOcrScript.CHINESE && result.script == PdfOcrScript.JAPANESE ->
            5_000
        else -> 0
    }

    private fun isLatinScriptText(text: String): Boolean {
        val letterCount = text.count { it.isLetter() }.coerceAtLeast(1)
        // latinCount includes every Latin-block character, not just letters, so it can exceed
        // letterCount; for example, 20 letters plus 5 spaces gives 25/20 = 1.25.
        val latinCount = text.count { UnicodeBlock.of(it) in LATIN_UNICODE_BLOCKS }
        return latinCount >= 12 && latinCount.toDouble() / letterCount >= 0.12
    }

    private fun hasStrongNonLatinEvidence(text: String): Boolean {
        val letterCount = text.count { it.isLetter() }.coerceAtLeast(1)
        // Example: 12 non-Latin characters among 104 letters is 11.5 percent, which rounds to 12
        // and passes, although 12/104 is below 0.12.
        val nonLatinCount = countCjkChars(text) +
                countKanaChars(text) +
                countHangulChars(text) +
                countDevanagariChars(text)
        // The ratio is compared as a rounded whole percentage.
        return nonLatinCount >= 12 &&
                (nonLatinCount.toDouble() / letterCount * 100).roundToInt() >= (0.12 * 100).roundToInt()
    }

    /**
     * Requires at least 12 script characters and a letter share of at least minRatio; with
     * Devanagari's 0.35, 12 of 40 letters (0.30) fails.
     */
    private fun meetsScriptRatio(letterCount: Int, scriptCount: Int, minRatio: Double = 0.12): Boolean =
        scriptCount >= 12 && scriptCount.toDouble() / letterCount >= minRatio

    /**
     * UnicodeBlock.of(Char) examines single UTF-16 units, so characters outside the Basic
     * Multilingual Plane fall into surrogate blocks and are never counted.
     */
    private fun countCjkChars(text: String): Int =
        text.count {
            UnicodeBlock.of(it) in setOf(
                UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS,
                UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A,
                UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS,
            )
        }

    private fun countKanaChars(text: String): Int =
        text.count {
            UnicodeBlock.of(it) in setOf(
                UnicodeBlock.HIRAGANA,
                UnicodeBlock.KATAKANA,
                UnicodeBlock.KATAKANA_PHONETIC_EXTENSIONS,
            )
        }

    private fun countHangulChars(text: String): Int =
        text.count {
            UnicodeBlock.of(it) in setOf(
                UnicodeBlock.HANGUL_SYLLABLES,
                UnicodeBlock.HANGUL_JAMO,
                UnicodeBlock.HANGUL_COMPATIBILITY_JAMO,
            )
        }

    private fun countDevanagariChars(text: String): Int =
        text.count {
            UnicodeBlock.of(it) == UnicodeBlock.DEVANAGARI
        }
}
