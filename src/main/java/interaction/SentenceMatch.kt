package interaction

/** The sentence found near a tap: its [text], its [range] in the searched text, and the tap's offset inside it. */
data class SentenceMatch(
    val text: String,
    val range: IntRange,
    val relativePos: Int,
)
