// Stand-in for the Readium toolkit (not served by any registry): written from this project's callers; splits text into character, word, sentence or paragraph ranges.
package org.readium.r2.shared.util.tokenizer

import java.text.BreakIterator
import java.util.Locale
import org.readium.r2.shared.util.Language

/** Splits [D] into tokens [T]. */
public fun interface Tokenizer<D, T> {
    public fun tokenize(data: D): List<T>
}

/** A tokenizer giving the index ranges (inclusive) of the tokens of a text. */
public typealias TextTokenizer = Tokenizer<String, IntRange>

/**
 * Splits text by [unit] with the locale rules of [language] (java.text.BreakIterator; paragraphs
 * at line breaks). Ranges are trimmed of surrounding white space; blank ones, and words without a
 * letter or digit, are dropped.
 */
public class DefaultTextContentTokenizer(
    private val unit: TextUnit,
    private val language: Language?,
) : TextTokenizer {

    override fun tokenize(data: String): List<IntRange> {
        val locale = language?.locale ?: Locale.ROOT
        val raw = when (unit) {
            TextUnit.Paragraph -> Regex("[^\\r\\n]+").findAll(data).map { it.range }.toList()
            else -> {
                val iterator = when (unit) {
                    TextUnit.Character -> BreakIterator.getCharacterInstance(locale)
                    TextUnit.Word -> BreakIterator.getWordInstance(locale)
                    else -> BreakIterator.getSentenceInstance(locale)
                }
                iterator.setText(data)
                buildList {
                    var start = iterator.first()
                    var end = iterator.next()
                    while (end != BreakIterator.DONE) {
                        add(start until end)
                        start = end
                        end = iterator.next()
                    }
                }
            }
        }
        return raw.mapNotNull { range ->
            var first = range.first
            var last = range.last
            while (first <= last && data[first].isWhitespace()) first++
            while (last >= first && data[last].isWhitespace()) last--
            (first..last).takeUnless { it.isEmpty() }
                ?.takeUnless { unit == TextUnit.Word && data.substring(first, last + 1).none { c -> c.isLetterOrDigit() } }
        }
    }
}
