package unicode

/** Characters that have no place in displayed text: C0/C1 controls (but tab and newlines), zero-width marks, BOM. */
object ControlCharacters {
    private const val PATTERN =
        "[\\u0000-\\u0008\\u000B\\u000C\\u000E-\\u001F\\u007F-\\u009F\\u200B-\\u200F\\u2028\\u2029\\u2060\\uFEFF]"

    /** The regular expression (source form) of one such character. */
    fun pattern(): String = PATTERN
}
