package tokenizer

import java.text.BreakIterator
import java.util.Locale
import org.readium.r2.shared.util.Language
import org.readium.r2.shared.util.tokenizer.TextUnit

/**
 * Splits a text into ranges (inclusive bounds) of [unit]s: characters, words, sentences or
 * paragraphs, with the break rules of [language] (the default locale when null). Ranges are
 * trimmed of surrounding white space, and blank ones are dropped.
 */
class TextUnitTokenizer(private val unit: TextUnit, private val language: Language?) {

    fun tokenize(text: String): List<IntRange> {
        if (text.isEmpty()) return emptyList()
        if (unit == TextUnit.Paragraph) return paragraphs(text)
        val locale = language?.let { Locale.forLanguageTag(it.code) } ?: Locale.getDefault()
        val iterator = when (unit) {
            TextUnit.Character -> BreakIterator.getCharacterInstance(locale)
            TextUnit.Word -> BreakIterator.getWordInstance(locale)
            else -> BreakIterator.getSentenceInstance(locale)
        }
        iterator.setText(text)
        val ranges = mutableListOf<IntRange>()
        var start = iterator.first()
        var end = iterator.next()
        while (end != BreakIterator.DONE) {
            trimmed(text, start, end)?.let { ranges.add(it) }
            start = end
            end = iterator.next()
        }
        return ranges
    }

    private fun paragraphs(text: String): List<IntRange> {
        val ranges = mutableListOf<IntRange>()
        var start = 0
        while (start < text.length) {
            val nl = text.indexOf('\n', start).let { if (it < 0) text.length else it }
            trimmed(text, start, nl)?.let { ranges.add(it) }
            start = nl + 1
        }
        return ranges
    }

    private fun trimmed(text: String, start: Int, end: Int): IntRange? {
        var s = start
        var e = end
        while (s < e && text[s].isWhitespace()) s++
        while (e > s && text[e - 1].isWhitespace()) e--
        return if (s < e) s until e else null
    }
}
