/*
 * Finds the sentence around a highlighted piece of text and decides whether the highlight is a
 * single word, given the text before it, the highlight and the text after it. extractHighlight
 * joins the three strings, sorts the trimmed highlight into cases (punctuation only, wrapped in a
 * matching quote pair, quote on one edge only, multi-word fragment, CJK or other word) and hands
 * the indices to one of three builders. The word and sentence builders share findSentenceStart and
 * findSentenceEnd, which scan outward for boundaries chosen by isSentenceBoundary. That check uses
 * the quote ranges computed once per call by findQuoteRanges and the dot rules in
 * isSentenceEndingDot. The object holds only constant tables, and every returned string has its
 * whitespace collapsed.
 */
package com.solviria.app.reader.utils

object HighlightSentenceExtractor {
    /**
     * isWord is true only for results from buildWordResult; the other builders set word to null
     * and wordStartIndexInSentence to -1. The index is a character offset into fullSentence after
     * whitespace collapsing.
     */
    data class HighlightSentenceResult(
        val isWord: Boolean,
        val word: String?,
        val fullSentence: String?,
        val wordStartIndexInSentence: Int
    )

    /**
     * Both ends are inclusive: start is the index of the opening mark and end is the index of its
     * closing mark.
     */
    private data class QuoteRange(val start: Int, val end: Int) {
        fun contains(index: Int): Boolean = index in start..end
    }

    /**
     * start is inclusive and end exclusive, so text equals fullText.substring(start, end).
     */
    private data class RangeText(val start: Int, val end: Int, val text: String)

    /**
     * '.' is left out because a dot ends a sentence only after the checks in isSentenceEndingDot.
     */
    private val SENTENCE_ENDINGS = setOf('!', '?', '。', '！', '？', '؟', '۔', '…')
    private val CLAUSE_SEPARATORS = setOf(',', '，', '、', ';', '；', ':', '：')
    /**
     * A line break is a boundary even inside a quotation, and findSentenceEnd stops before it
     * rather than after it.
     */
    private val LINE_BREAKS = setOf('\n', '\r')

    /**
     * Entries are matched exactly and case-sensitively against the run of characters around a dot.
     * Because '.' is not a segment break, a dot in the middle of "e.g." or "U.S." also sees the
     * whole abbreviation.
     */
    private val ABBREVIATIONS = setOf(
        "Mr.", "Mrs.", "Ms.", "Dr.", "Prof.", "Sr.", "Jr.", "etc.", "e.g.", "i.e.",
        "vs.", "No.", "a.m.", "p.m.", "Ph.D.", "U.S.", "U.K.", "E.U."
    )

    // Dots inside e-mail addresses, URLs, domains and file names do not end a sentence
    private val LINK_PATTERNS = listOf(
        Regex("\\b[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}\\b"),
        Regex("\\b(?:https?:\\/\\/|www\\.)[^\\s]*[^\\s.]"),
        Regex("\\b[A-Za-z0-9-]+\\.(?:com|org|net|edu|gov|io|ai|co|us|uk|cn|jp|de|fr|es|it|ru|br|in|au|ca)\\b"),
        Regex("\\b[A-Za-z0-9_-]+\\.(?:pdf|epub|txt|doc|docx|html|htm|jpg|jpeg|png|gif|webp|zip|rar|mp3|mp4|mobi|azw|azw3)\\b")
    )

    /**
     * The straight quote and the apostrophe appear in both sets. A leading or trailing apostrophe,
     * as in dogs', therefore counts as a quote at the edge in hasQuoteAtEdge.
     */
    private val OPENING_QUOTES = setOf('\u201C', '\u2018', '\u300C', '\u300E', '\u00AB', '\u2039', '\u301D', '"', '\'')
    private val CLOSING_QUOTES = setOf('\u201D', '\u2019', '\u300D', '\u300F', '\u00BB', '\u203A', '\u301E', '"', '\'')

    // Closing quotes (without the apostrophe) and closing brackets that may follow a sentence end
    private val CLOSING_BRACKETS = setOf(
        '"', '\u201D', '\u2019', '\u300D', '\u300F', '\u00BB', '\u203A', '\u301E',
        ')', '\uFF09', ']', '\u3011', '}', '\uFF5D', '>', '\u3009', '\u300B', '\u3015', '\u3017'
    )

    /**
     * Used only to strip marks from both ends of a dot's segment before the abbreviation lookup.
     * For example, «Dr. gives the segment «Dr., and trimming it leaves Dr.
     */
    private val QUOTE_CHARS = charArrayOf(
        '\u201C', '\u201D', '\u2018', '\u2019', '"', '\'',
        '\u300C', '\u300D', '\u300E', '\u300F', '\u00AB', '\u00BB',
        '\u2039', '\u203A', '\u301D', '\u301E',
        '（', '）', '(', ')', '【', '】', '[', ']',
        '《', '》', '<', '>', '〈', '〉', '{', '}', '｛', '｝'
    )

    /**
     * Works out the sentence around a highlight, and for a single word or short phrase also the word
     * and its position in that sentence.
     */
    fun extractHighlight(prefix: String, highlightText: String, suffix: String): HighlightSentenceResult? {
        // An empty highlight or one that is only whitespace has no result.
        if (highlightText.isEmpty()) return null
        val trimmed = highlightText.trim()
        if (trimmed.isEmpty()) return null

        // The highlight occupies [prefix.length, prefix.length + highlightText.length) in
        // fullText, including any surrounding whitespace it carries.
        val fullText = prefix + highlightText + suffix
        val highlightStart = prefix.length
        val highlightEnd = prefix.length + highlightText.length
        // Computed once over the whole text and passed to every builder, so quotes that open in
        // the prefix and close in the suffix are still paired.
        val quoteRanges = findQuoteRanges(fullText)

        // A highlight such as "." or "?!" yields the sentence around it and no word.
        if (isPunctuationOnly(trimmed)) {
            return buildSentenceResult(fullText, highlightStart, highlightEnd, quoteRanges)
        }

        // The highlight starts and ends with a matching pair, such as “word”; the decision is made
        // on what lies between the marks.
        if (isWrappedInQuotes(trimmed)) {
            val inner = unwrapIfQuoted(trimmed).trim()
            // Reached for input such as "' '": the inner space makes isPunctuationOnly false, but
            // the inner text is empty once trimmed.
            if (inner.isEmpty()) {
                return buildSentenceResult(fullText, highlightStart, highlightEnd, quoteRanges)
            }
            // A quoted phrase with spaces or punctuation keeps its quotes and is only widened to
            // word edges; a single quoted word becomes a word result without its marks.
            return if (isIncompleteFragment(inner)) {
                buildSentenceFromSelection(fullText, highlightStart, highlightEnd)
            } else {
                buildWordResultFromInner(
                    fullText = fullText,
                    highlightStart = highlightStart,
                    highlightText = highlightText,
                    innerText = inner,
                    quoteRanges = quoteRanges
                )
            }
        }

        // A quote on one edge only, as in “Hello, means the selection cuts a quotation, so it is
        // returned as widened text rather than as a word.
        if (hasQuoteAtEdge(trimmed)) {
            return buildSentenceFromSelection(fullText, highlightStart, highlightEnd)
        }

        val cjk = containsCjk(trimmed)
        if (isIncompleteFragment(trimmed)) {
            return buildSentenceFromSelection(fullText, highlightStart, highlightEnd)
        }

        // CJK words use the raw highlight range, because CJK text has no spaces to mark word
        // edges. For other scripts the trimmed range grows to whole words, so selecting "ell" in
        // "hello," yields the word "hello".
        return if (cjk) {
            buildWordResult(fullText, highlightStart, highlightEnd, quoteRanges)
        } else {
            // Counts leading whitespace so that the offsets point at the trimmed text inside
            // fullText.
            val leading = highlightText.length - highlightText.trimStart().length
            val expanded = expandRangeBounds(fullText, highlightStart + leading, highlightStart + leading + trimmed.length)
            buildWordResult(fullText, expanded.start, expanded.end, quoteRanges)
        }
    }

    // A quote on one edge only, i.e. the selection cuts through a quotation
    private fun hasQuoteAtEdge(text: String): Boolean {
        val trimmed = text.trim()
        if (trimmed.isEmpty()) return false
        val first = trimmed.first()
        val last = trimmed.last()
        // Both sets are checked, so a closing mark on the left or an opening mark on the right
        // also counts.
        val starts = first in OPENING_QUOTES || first in CLOSING_QUOTES
        val ends = last in OPENING_QUOTES || last in CLOSING_QUOTES
        if (!starts && !ends) return false
        // A matching pair on both ends is the wrapped case, not an edge quote.
        return !isWrappedInQuotes(trimmed)
    }

    /**
     * The start is found by scanning backward from the highlight start and the end by scanning
     * forward from the highlight end. A highlight that spans boundaries therefore yields every
     * sentence it touches.
     */
    private fun buildSentenceResult(
        fullText: String,
        highlightStart: Int,
        highlightEnd: Int,
        quoteRanges: List<QuoteRange>
    ): HighlightSentenceResult {
        val sentenceStart = findSentenceStart(fullText, highlightStart, quoteRanges)
        val sentenceEnd = findSentenceEnd(fullText, highlightEnd, quoteRanges)
        val fullSentence = collapseWhitespace(fullText.substring(sentenceStart, sentenceEnd))
        return HighlightSentenceResult(
            isWord = false,
            word = null,
            fullSentence = fullSentence,
            wordStartIndexInSentence = -1
        )
    }

    private fun buildWordResultFromInner(
        fullText: String,
        highlightStart: Int,
        highlightText: String,
        innerText: String,
        quoteRanges: List<QuoteRange>
    ): HighlightSentenceResult {
        // The inner text always comes from the highlight, so indexOf locates it; maxOf turns -1
        // into 0. For the highlight " “cat” ", the offset is 2, so innerStart is prefix.length +
        // 2.
        val offset = maxOf(highlightText.indexOf(innerText), 0)
        val innerStart = highlightStart + offset
        val innerEnd = innerStart + innerText.length
        return buildWordResult(fullText, innerStart, innerEnd, quoteRanges)
    }

    /**
     * No sentence boundaries are consulted here: the result is the selection widened to whole
     * words at its edges. For example, "quick bro" in "the quick brown fox" becomes "quick brown".
     */
    private fun buildSentenceFromSelection(
        fullText: String,
        selectedStart: Int,
        selectedEnd: Int
    ): HighlightSentenceResult {
        val expanded = expandWordBounds(fullText, selectedStart, selectedEnd)
        val fullSentence = collapseWhitespace(fullText.substring(expanded.start, expanded.end))
        return HighlightSentenceResult(
            isWord = false,
            word = null,
            fullSentence = fullSentence,
            wordStartIndexInSentence = -1
        )
    }

    private fun buildWordResult(
        fullText: String,
        targetStart: Int,
        targetEnd: Int,
        quoteRanges: List<QuoteRange>
    ): HighlightSentenceResult {
        // Clamping keeps both indices inside the text with end >= start, so the substrings below
        // cannot throw.
        val safeStart = targetStart.coerceIn(0, fullText.length)
        val safeEnd = targetEnd.coerceIn(safeStart, fullText.length)

        val sentenceStart = findSentenceStart(fullText, safeStart, quoteRanges)
        val sentenceEnd = findSentenceEnd(fullText, safeEnd, quoteRanges)
        val fullSentence = collapseWhitespace(fullText.substring(sentenceStart, sentenceEnd))
        val word = collapseWhitespace(fullText.substring(safeStart, safeEnd))
        // Measured on the collapsed prefix so the offset matches the collapsed fullSentence. For
        // "Hi  there", the prefix "Hi  " collapses to "Hi " (length 3), and "there" starts at
        // index 3 of "Hi there".
        val wordStartIndex = collapseWhitespaceOnly(fullText.substring(sentenceStart, safeStart)).length

        return HighlightSentenceResult(
            isWord = true,
            word = word,
            fullSentence = fullSentence,
            wordStartIndexInSentence = wordStartIndex
        )
    }

    // Text that is more than a single word: CJK over four characters, or containing punctuation or spaces
    private fun isIncompleteFragment(text: String): Boolean {
        val value = text.trim()
        if (value.isEmpty()) return false
        val cjk = containsCjk(value)
        val hasBoundary = containsSentenceBoundary(value)
        val hasWhitespace = value.any { it.isWhitespace() }
        // For CJK text, whitespace is ignored, and more than four characters inside at most one
        // quote pair count as a phrase. For other text, "don't" and "well-known" stay single
        // words, while "3.14" and "e.g." count as fragments because of their dots.
        return if (cjk) {
            hasBoundary || unquotedLength(value) > 4
        } else {
            hasBoundary || hasWhitespace
        }
    }

    private fun containsSentenceBoundary(text: String): Boolean {
        // Any dot counts here, including decimal points and dots in abbreviations, and clause
        // separators such as commas count as well.
        return text.any { ch -> ch == '.' || ch in SENTENCE_ENDINGS || ch in CLAUSE_SEPARATORS || ch == '。' || ch == '…' }
    }

    private fun unquotedLength(text: String): Int = unwrapQuotes(text).trim().length

    /**
     * Removes at most one outer pair and always returns trimmed text.
     */
    private fun unwrapQuotes(text: String): String {
        var value = text.trim()
        if (isWrappedInQuotes(value)) {
            value = value.substring(1, value.length - 1)
        }
        return value
    }

    /**
     * Unlike unwrapQuotes, text that is not wrapped is returned untrimmed and unchanged.
     */
    private fun unwrapIfQuoted(text: String): String {
        val value = text.trim()
        if (!isWrappedInQuotes(value)) return text
        return value.substring(1, value.length - 1)
    }

    /**
     * Needs at least two characters and a pair accepted by isMatchingQuotePair; brackets never
     * count as wrapping.
     */
    private fun isWrappedInQuotes(text: String): Boolean {
        val value = text.trim()
        if (value.length < 2) return false
        return isMatchingQuotePair(value.first(), value.last())
    }

    // Pairs opening and closing quotes with a stack; straight double quotes toggle
    private fun findQuoteRanges(text: String): List<QuoteRange> {
        // The stack holds the expected closing mark and the opener's index. The straight
        // apostrophe is not tracked, so contractions never open a range.
        val ranges = mutableListOf<QuoteRange>()
        val stack = ArrayDeque<Pair<Char, Int>>()
        for (i in text.indices) {
            when (val ch = text[i]) {
                '\u201C' -> stack.addLast('\u201D' to i)
                '\u2018' -> stack.addLast('\u2019' to i)
                '\u300C' -> stack.addLast('\u300D' to i)
                '\u300E' -> stack.addLast('\u300F' to i)
                '\u00AB' -> stack.addLast('\u00BB' to i)
                '\u2039' -> stack.addLast('\u203A' to i)
                '\u301D' -> stack.addLast('\u301E' to i)
                '"' -> {
                    if (stack.lastOrNull()?.first == '"') {
                        val pair = stack.removeLast()
                        ranges.add(QuoteRange(pair.second, i))
                    } else {
                        stack.addLast('"' to i)
                    }
                }
                '\u201D', '\u2019', '\u300D', '\u300F', '\u00BB', '\u203A', '\u301E' -> {
                    closeQuote(stack, ranges, ch, i)
                }
            }
        }
        // Ranges are added in closing order. Sorting by start makes findQuoteRangeAt return the
        // outermost range that contains an index, because an outer range starts before any range
        // nested inside it.
        return ranges.sortedBy { it.start }
    }

    private fun closeQuote(
        stack: ArrayDeque<Pair<Char, Int>>,
        ranges: MutableList<QuoteRange>,
        rightQuote: Char,
        rightIndex: Int
    ) {
        // A closer that does not match the top of the stack is ignored. An opener left unclosed at
        // the end produces no range.
        val top = stack.lastOrNull() ?: return
        if (top.first == rightQuote) {
            stack.removeLast()
            ranges.add(QuoteRange(top.second, rightIndex))
        }
    }

    /**
     * An edge moves only while it sits strictly inside a word, with word characters on both sides.
     * A selection that already ends on a space or punctuation keeps that edge. Reversed indices
     * are swapped first.
     */
    private fun expandWordBounds(fullText: String, selectedStart: Int, selectedEnd: Int): RangeText {
        var start = selectedStart.coerceIn(0, fullText.length)
        var end = selectedEnd.coerceIn(0, fullText.length)
        if (start > end) {
            val tmp = start
            start = end
            end = tmp
        }

        while (start > 0 && start < fullText.length &&
            isWordChar(fullText[start - 1]) && isWordChar(fullText[start])
        ) {
            start--
        }

        while (end > 0 && end < fullText.length &&
            isWordChar(fullText[end - 1]) && isWordChar(fullText[end])
        ) {
            end++
        }

        return RangeText(
            start = start,
            end = end,
            text = fullText.substring(start, end)
        )
    }

    /**
     * Unlike expandWordBounds, each edge grows while the character just outside it is a word
     * character, whatever lies inside the edge. A trimmed single word therefore always reaches its
     * full extent.
     */
    private fun expandRangeBounds(fullText: String, highlightStart: Int, highlightEnd: Int): RangeText {
        var start = highlightStart.coerceIn(0, fullText.length)
        var end = highlightEnd.coerceIn(0, fullText.length)
        if (start > end) {
            val tmp = start
            start = end
            end = tmp
        }

        while (start > 0 && isWordChar(fullText[start - 1])) start--
        while (end < fullText.length && isWordChar(fullText[end])) end++

        return RangeText(
            start = start,
            end = end,
            text = fullText.substring(start, end)
        )
    }

    private fun isWordChar(ch: Char): Boolean {
        // Straight apostrophes and hyphens join words, so "don't" and "well-known" expand as one
        // unit.
        return ch.isLetterOrDigit() || ch == '\'' || ch == '-'
    }

    /**
     * Covers CJK Unified Ideographs, Extension A, hiragana and katakana, and Hangul syllables.
     * Fullwidth punctuation on its own does not count.
     */
    private fun containsCjk(text: String): Boolean {
        return text.any { ch ->
            (ch in '\u4E00'..'\u9FFF') ||
                (ch in '\u3400'..'\u4DBF') ||
                (ch in '\u3040'..'\u30FF') ||
                (ch in '\u30A0'..'\u30FF') ||
                (ch in '\uAC00'..'\uD7AF')
        }
    }

    /**
     * Inner whitespace is not punctuation, so "! ?" is not punctuation-only.
     */
    private fun isPunctuationOnly(text: String): Boolean {
        val trimmed = text.trim()
        if (trimmed.isEmpty()) return false
        return trimmed.all { ch -> isPunctuation(ch) }
    }

    private fun isPunctuation(ch: Char): Boolean {
        return ch == '.' ||
            ch in SENTENCE_ENDINGS ||
            ch in CLAUSE_SEPARATORS ||
            ch in OPENING_QUOTES ||
            ch in CLOSING_QUOTES ||
            ch == '。' || ch == '…' ||
            ch == '（' || ch == '）' || ch == '(' || ch == ')' ||
            ch == '[' || ch == ']' || ch == '【' || ch == '】' ||
            ch == '{' || ch == '}' || ch == '｛' || ch == '｝' ||
            ch == '<' || ch == '>' || ch == '《' || ch == '》' ||
            ch == '〈' || ch == '〉'
    }

    private fun isSentenceEndChar(ch: Char): Boolean {
        return ch == '.' || ch in SENTENCE_ENDINGS
    }

    // A sentence end inside a quotation only counts when nothing but closing marks follow it
    private fun isSentenceBoundary(text: String, index: Int, quoteRanges: List<QuoteRange>): Boolean {
        // Line breaks are always boundaries. '!', '?' and the like are boundaries outside quotes.
        // A dot must also pass isSentenceEndingDot. For example, in “Stop!” she said, the '!' ends
        // the sentence because only the closing mark follows it, but in “Stop! Go” it does not.
        if (index !in text.indices) return false
        val ch = text[index]
        if (ch in LINE_BREAKS) return true
        if (!isSentenceEndChar(ch)) return false
        if (ch == '.' && !isSentenceEndingDot(text, index)) return false
        val quote = findQuoteRangeAt(quoteRanges, index)
        return quote == null || isClosingInsideQuote(text, index, quote)
    }

    private fun findQuoteRangeAt(quoteRanges: List<QuoteRange>, index: Int): QuoteRange? {
        return quoteRanges.firstOrNull { it.contains(index) }
    }

    private fun isClosingInsideQuote(text: String, boundaryIndex: Int, quoteRange: QuoteRange): Boolean {
        // The loop checks only the characters strictly between the end mark and the quote's own
        // closing mark, which is excluded.
        for (i in boundaryIndex + 1 until quoteRange.end) {
            val ch = text[i]
            if (!ch.isWhitespace() && ch !in CLOSING_BRACKETS) {
                return false
            }
        }
        return true
    }

    /**
     * Scanning starts one character before fromIndex. If no boundary is found, the sentence starts
     * at the beginning of the text.
     */
    private fun findSentenceStart(text: String, fromIndex: Int, quoteRanges: List<QuoteRange>): Int {
        if (text.isEmpty()) return 0
        val safeFrom = fromIndex.coerceIn(0, text.length)
        var index = safeFrom - 1
        while (index >= 0) {
            if (isSentenceBoundary(text, index, quoteRanges)) {
                return skipBoundary(text, index)
            }
            index--
        }
        return 0
    }

    /**
     * Closers are skipped before whitespace, so in left." She the start lands on S.
     */
    private fun skipBoundary(text: String, boundaryIndex: Int): Int {
        var index = boundaryIndex + 1
        while (index < text.length && text[index] in CLOSING_BRACKETS) {
            index++
        }
        while (index < text.length && text[index].isWhitespace()) {
            index++
        }
        return index
    }

    /**
     * Scanning starts at fromIndex itself. A line break is excluded from the sentence, while any
     * other ending is included together with the closing marks that follow it.
     */
    private fun findSentenceEnd(text: String, fromIndex: Int, quoteRanges: List<QuoteRange>): Int {
        if (text.isEmpty()) return 0
        var index = fromIndex.coerceIn(0, text.length)
        while (index < text.length) {
            if (isSentenceBoundary(text, index, quoteRanges)) {
                return if (text[index] in LINE_BREAKS) index else skipClosingChars(text, index)
            }
            index++
        }
        return text.length
    }

    private fun skipClosingChars(text: String, boundaryIndex: Int): Int {
        var index = boundaryIndex + 1
        while (index < text.length && text[index] in CLOSING_BRACKETS) {
            index++
        }
        return index
    }

    // Decimal points, abbreviations and dots in links are not sentence ends
    private fun isSentenceEndingDot(text: String, dotIndex: Int): Boolean {
        if (dotIndex !in text.indices) return false
        if (text[dotIndex] != '.') return false

        val prevChar = text.getOrNull(dotIndex - 1)
        val nextChar = text.getOrNull(dotIndex + 1)
        // A dot with digits on both sides, as in 3.14, is a decimal point.
        if (prevChar != null && nextChar != null && prevChar.isDigit() && nextChar.isDigit()) {
            return false
        }

        // For "Dr. Smith" the segment around the first dot is "Dr.", which matches ABBREVIATIONS.
        val segment = extractSentenceAt(text, dotIndex)
        if (segment in ABBREVIATIONS) return false

        val trimmed = segment.trim(*QUOTE_CHARS)
        if (trimmed in ABBREVIATIONS) return false

        // In "see example.com." only the first dot lies inside a match, so the final dot still
        // ends the sentence. The URL pattern likewise leaves a trailing dot out of its match.
        return !isInsideAnyMatch(text, dotIndex, LINK_PATTERNS)
    }

    private fun isInsideAnyMatch(text: String, index: Int, regexList: List<Regex>): Boolean {
        for (regex in regexList) {
            // Every pattern is run over the whole text for each dot tested, so the cost grows with
            // text length times the number of dots scanned.
            for (match in regex.findAll(text)) {
                if (index in match.range) return true
            }
        }
        return false
    }

    /**
     * Returns the token around the dot rather than a sentence. The scan stops at whitespace,
     * clause marks, brackets and some quotes, but not at '.', «, » or the apostrophe. The returned
     * end index is inclusive of the last non-break character.
     */
    private fun extractSentenceAt(text: String, dotIndex: Int): String {
        var start = dotIndex
        while (start > 0 && !isSegmentBreak(text[start - 1])) {
            start--
        }

        var end = dotIndex
        while (end < text.lastIndex && !isSegmentBreak(text[end + 1])) {
            end++
        }

        return text.substring(start, end + 1)
    }

    private fun isMatchingQuotePair(left: Char, right: Char): Boolean {
        // Straight quotes pair with themselves; brackets pair with nothing.
        return when (left) {
            '"' -> right == '"'
            '\'' -> right == '\''
            '\u201C' -> right == '\u201D'
            '\u2018' -> right == '\u2019'
            '\u300C' -> right == '\u300D'
            '\u300E' -> right == '\u300F'
            '\u00AB' -> right == '\u00BB'
            '\u2039' -> right == '\u203A'
            '\u301D' -> right == '\u301E'
            else -> false
        }
    }

    private fun isSegmentBreak(ch: Char): Boolean {
        return ch.isWhitespace() ||
            ch == '\n' || ch == '\r' ||
            ch == ',' || ch == '，' || ch == '、' || ch == ';' || ch == '；' ||
            ch == ':' || ch == '：' ||
            ch == '!' || ch == '?' || ch == '！' || ch == '？' || ch == '。' ||
            ch == '(' || ch == ')' || ch == '（' || ch == '）' ||
            ch == '[' || ch == ']' || ch == '【' || ch == '】' ||
            ch == '{' || ch == '}' || ch == '｛' || ch == '｝' ||
            ch == '<' || ch == '>' || ch == '《' || ch == '》' ||
            ch == '“' || ch == '”' || ch == '‘' || ch == '’' || ch == '"'
    }

    private fun collapseWhitespace(text: String): String {
        // Runs of line breaks and other whitespace become single spaces, and both ends are
        // trimmed.
        return text
            .replace("[\\r\\n]+".toRegex(), " ")
            .replace("\\s+".toRegex(), " ")
            .trim()
    }

    /**
     * Only the start is trimmed, as in fullSentence, so trailing spacing still counts toward the offset.
     */
    private fun collapseWhitespaceOnly(text: String): String {
        return text
            .replace("[\\r\\n]+".toRegex(), " ")
            .replace("\\s+".toRegex(), " ")
            .trimStart()
    }
}
