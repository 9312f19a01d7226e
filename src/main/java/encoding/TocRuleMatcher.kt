package encoding

import java.nio.charset.Charset
import java.util.regex.Pattern

/** Picks the chapter-title pattern that best splits a text book, from a sample of its content. */
interface TocRuleMatcher {
    suspend fun findBestPattern(sampleContent: String, charset: Charset): Pattern?
}
