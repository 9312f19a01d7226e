package com.solviria.reader.nativ.navigator

/** A highlight's characters in its chapter: [start] inclusive to [endExclusive]. */
internal data class HighlightChapterRange(val start: Int, val endExclusive: Int)
