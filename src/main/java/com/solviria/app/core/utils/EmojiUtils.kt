/*
 * Detects emoji by scanning code points against fixed Unicode ranges and a few joiner characters,
 * and splits delimited text into trimmed parts.
 */
package com.solviria.app.core.utils

object EmojiUtils {
    fun containsEmoji(str: String?): Boolean {
        // Null or empty input has no emoji.
        if (str.isNullOrEmpty()) return false

        // Scan Unicode code points so emoji outside the BMP (surrogate pairs) match.
        var i = 0
        while (i < str.length) {
            val cp = Character.codePointAt(str, i)
            if (isEmojiCodePoint(cp)) return true
            // codePointAt joins a surrogate pair into one code point, and charCount then advances
            // 2 chars for it or 1 for a BMP char.
            i += Character.charCount(cp)
        }

        // zero-width joiner / variation selector / combining enclosing keycap.
        return str.contains('\u200D') || str.contains('\uFE0F') || str.contains('\u20E3')
    }

    /**
     * Inclusive code point ranges of emoji / symbol blocks.
     */
    private fun isEmojiCodePoint(cp: Int): Boolean = when (cp) {
        in 0x1F600..0x1F64F,
        in 0x1F300..0x1F5FF,
        in 0x1F680..0x1F6FF,
        in 0x1F1E6..0x1F1FF,
        in 0x2600..0x26FF,
        in 0x2700..0x27BF,
        in 0x1F7E0..0x1F7EB,
        in 0x1F800..0x1F8FF,
        in 0x1F900..0x1F9FF,
        in 0x1FA70..0x1FAFF -> true
        else -> false
    }

    /**
     * The default delimiters are the ASCII comma and the fullwidth comma. Example: "a, b,,a" gives
     * ["a","b","a"], or {"a","b"} with distinct. With ignoreEmpty false, empty pieces stay as "".
     */
    fun splitAndTrim(
        input: String?,
        delimiters: List<String> = listOf(",", "，"),
        ignoreEmpty: Boolean = true,
        distinct: Boolean = false
    ): Collection<String> {
        // Blank input returns an empty collection without splitting, even when ignoreEmpty is
        // false.
        if (input.isNullOrBlank()) {
            return if (distinct) emptySet() else emptyList()
        }

        val parts: Sequence<String> = input.split(*delimiters.toTypedArray())
            .asSequence()
            .map { it.trim() }
            .let { seq -> if (ignoreEmpty) seq.filter { it.isNotEmpty() } else seq }

        // toSet keeps the first-seen order of the parts.
        return if (distinct) parts.toSet() else parts.toList()
    }
}
