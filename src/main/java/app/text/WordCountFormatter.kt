package app.text

import java.util.Locale

/** A book's or chapter's word count as shown to the reader: "8523字", "12.3万字". */
object WordCountFormatter {
    fun formatWordCount(count: Int): String =
        if (count < 10_000) "${count.coerceAtLeast(0)}字"
        else String.format(Locale.ROOT, "%.1f万字", count / 10_000.0)
}
