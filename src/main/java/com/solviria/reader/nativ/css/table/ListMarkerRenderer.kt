package com.solviria.reader.nativ.css.table



/**
 * List marker 文字產生器。
 *
 * 法則：
 * - item index 從 1 起算
 * - `<ul>` 巢狀深度 % 3 決定樣式（[styleForDepth]）
 * - roman 範圍外安全降化為 Arabic 數字（[romanMarker]）
 * - 作者值一律 lowercase 後比對（[parseStyleType]）
 *
 * marker 由 caller prepend 至 text widget，不依賴 author CSS list-style。
 */
object ListMarkerRenderer {

    /** 內部 `list-style-type` 列舉。 */
    enum class ListStyleType {
        DISC,
        CIRCLE,
        SQUARE,
        NONE,
        DECIMAL,
        DECIMAL_LEADING_ZERO,
        LOWER_ALPHA,
        UPPER_ALPHA,
        LOWER_ROMAN,
        UPPER_ROMAN,
        LOWER_GREEK,
    }

    /**
     * 巢狀深度 % 3 對映 style：
     *  - 0 → SQUARE
     *  - 1（L1）→ DISC（實心圓）
     *  - 2（L2）→ CIRCLE（空心圓）
     *  - 3（L3）→ SQUARE（實心方）
     *  - 4（L4）→ DISC（與 L1 同）
     *  - 5（L5）→ CIRCLE
     *  - 6（L6）→ SQUARE
     */
    fun styleForDepth(depth: Int): ListStyleType = when (depth % 3) {
        // Kotlin's % keeps the sign, so -1 gives -1 and -2 gives -2, which fall through to else as
        // SQUARE.
        0 -> ListStyleType.SQUARE
        1 -> ListStyleType.DISC
        2 -> ListStyleType.CIRCLE
        else -> ListStyleType.SQUARE // negative depth
    }

    /**
     * 從 inline `style="list-style-type: xxx"` 解析 [ListStyleType]；未命中或 null 回 DISC。
     *
     * 作者值先 trim 再 lowercase 收斂。
     */
    fun parseStyleType(raw: String?): ListStyleType {
        // Null input skips trim and lowercase and reaches else, so missing values yield DISC just
        // like unknown ones.
        val normalized = raw?.trim()?.lowercase()
        return when (normalized) {
            "disc" -> ListStyleType.DISC
            "circle" -> ListStyleType.CIRCLE
            "square" -> ListStyleType.SQUARE
            "none" -> ListStyleType.NONE
            "decimal" -> ListStyleType.DECIMAL
            "decimal-leading-zero" -> ListStyleType.DECIMAL_LEADING_ZERO
            "lower-alpha", "lower-latin" -> ListStyleType.LOWER_ALPHA
            "upper-alpha", "upper-latin" -> ListStyleType.UPPER_ALPHA
            "lower-roman" -> ListStyleType.LOWER_ROMAN
            "upper-roman" -> ListStyleType.UPPER_ROMAN
            "lower-greek" -> ListStyleType.LOWER_GREEK
            else -> ListStyleType.DISC
        }
    }

    /** 給定 [type] 與 index（1 起算），回傳該 marker 字串；NONE → 空字串。 */
    fun markerText(type: ListStyleType, index: Int): String = when (type) {
        ListStyleType.NONE -> ""
        ListStyleType.DISC -> "•"
        ListStyleType.CIRCLE -> "◦"
        ListStyleType.SQUARE -> "▪"
        ListStyleType.DECIMAL -> "${index}."
        // padStart only pads to two characters, so 7 becomes "07." while 123 stays "123.";
        // negatives such as -5 come out as "-5." unpadded.
        ListStyleType.DECIMAL_LEADING_ZERO -> "${index.toString().padStart(2, '0')}."
        ListStyleType.LOWER_ALPHA -> "${alphabeticMarker(index, upper = false)}."
        ListStyleType.UPPER_ALPHA -> "${alphabeticMarker(index, upper = true)}."
        ListStyleType.LOWER_ROMAN -> "${romanMarker(index, upper = false)}."
        ListStyleType.UPPER_ROMAN -> "${romanMarker(index, upper = true)}."
        ListStyleType.LOWER_GREEK -> "${greekMarker(index)}."
    }

    /**
     * Native widget 渲染入口：給定 [ListContext]（呼叫端組裝）回傳 prepend marker
     * 的字串。格式為 `marker + " "`（marker 後一空格供 text widget 排版）。
     *
     * NONE style 回空字串 — caller 應省略 leading 間距避免空白誤導。
     */
    fun renderMarker(context: ListContext): String {
        val type = context.styleType()?.let {
            // The enum name is turned back into CSS spelling, e.g. DECIMAL_LEADING_ZERO becomes
            // "decimal-leading-zero", so parseStyleType can match it.
            parseStyleType(it.name.lowercase().replace('_', '-'))
        } ?: if (context.tagName() == "ol") {
            ListStyleType.DECIMAL
        } else {
            // Depth is shifted by one so top level (depth 0) maps to 1 and gets DISC, depth 1 gets
            // CIRCLE, depth 2 gets SQUARE.
            styleForDepth(context.depth() + 1)
        }
        val marker = markerText(type, context.index())
        // Empty markers return "" with no trailing space so NONE lists get no stray leading gap.
        return if (marker.isEmpty()) "" else "$marker "
    }

    /**
     * 將 internal [ListStyleType] 轉為 widget 端使用的 public
     * [com.solviria.reader.nativ.css.ListStyleType]，一對一對映。
     */
    fun toPublicStyle(type: ListStyleType): com.solviria.reader.nativ.css.ListStyleType = when (type) {
        ListStyleType.NONE -> com.solviria.reader.nativ.css.ListStyleType.NONE
        ListStyleType.DISC -> com.solviria.reader.nativ.css.ListStyleType.DISC
        ListStyleType.CIRCLE -> com.solviria.reader.nativ.css.ListStyleType.CIRCLE
        ListStyleType.SQUARE -> com.solviria.reader.nativ.css.ListStyleType.SQUARE
        ListStyleType.DECIMAL -> com.solviria.reader.nativ.css.ListStyleType.DECIMAL
        ListStyleType.DECIMAL_LEADING_ZERO -> com.solviria.reader.nativ.css.ListStyleType.DECIMAL_LEADING_ZERO
        ListStyleType.LOWER_ALPHA -> com.solviria.reader.nativ.css.ListStyleType.LOWER_ALPHA
        ListStyleType.UPPER_ALPHA -> com.solviria.reader.nativ.css.ListStyleType.UPPER_ALPHA
        ListStyleType.LOWER_ROMAN -> com.solviria.reader.nativ.css.ListStyleType.LOWER_ROMAN
        ListStyleType.UPPER_ROMAN -> com.solviria.reader.nativ.css.ListStyleType.UPPER_ROMAN
        ListStyleType.LOWER_GREEK -> com.solviria.reader.nativ.css.ListStyleType.LOWER_GREEK
    }

    /**
     * alphabetic 規則 — 1 → a, 26 → z, 27 → aa 等；n ≤ 0 回空字串。
     */
    fun alphabeticMarker(n: Int, upper: Boolean): String {
        if (n <= 0) return ""
        var value = n
        val sb = StringBuilder()
        while (value > 0) {
            // Decrementing first makes this bijective base 26 with no zero digit: 26 gives "z"
            // rather than "ba", and 27 gives "aa".
            value--
            val code = 'a'.code + (value % 26)
            sb.insert(0, code.toChar())
            value /= 26
        }
        val raw = sb.toString()
        return if (upper) raw.uppercase() else raw
    }

    /**
     * roman 範圍外（≤ 0 或 > 3999）安全降化為 Arabic 數字（不拋 exception）。
     * Standard Roman numeral 規則，1..3999 範圍內有效。
     */
    fun romanMarker(n: Int, upper: Boolean): String {
        // Out-of-range values return plain digits with no case change, so 4000 gives "4000" and 0
        // gives "0".
        if (n <= 0 || n > 3999) return n.toString()
        // Values must stay in descending order with the subtractive pairs placed before their base
        // symbol, so 1994 greedily becomes m, cm, xc, iv giving "mcmxciv"; map and sym must stay
        // aligned by index.
        val map = intArrayOf(1000, 900, 500, 400, 100, 90, 50, 40, 10, 9, 5, 4, 1)
        val sym = arrayOf(
            "m", "cm", "d", "cd", "c",
            "xc", "l", "xl", "x",
            "ix", "v", "iv", "i",
        )
        val sb = StringBuilder()
        var x = n
        for (i in map.indices) {
            while (x >= map[i]) {
                sb.append(sym[i])
                x -= map[i]
            }
        }
        val raw = sb.toString()
        return if (upper) raw.uppercase() else raw
    }

    /**
     * Lowercase Greek 24-letter alphabet，進位方式同 [alphabeticMarker]；n ≤ 0 回空字串。
     */
    fun greekMarker(n: Int): String {
        if (n <= 0) return ""
        val alphabet = "αβγδεζηθικλμνξοπρστυφχψω"
        var value = n
        var out = ""
        while (value > 0) {
            // Same bijective scheme over 24 letters, so 24 gives "ω" and 25 gives "αα".
            value--
            out = "${alphabet[value % alphabet.length]}$out"
            value /= alphabet.length
        }
        return out
    }
}
