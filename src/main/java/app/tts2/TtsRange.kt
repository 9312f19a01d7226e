package app.tts2

/** A span [start, end) of a chapter's text that read-aloud leaves out (TtsRangeFilter blanks it). */
data class TtsRange(val start: Int, val end: Int)
