package mediasession

/** What the media session shows for the read-aloud session: the book title and the chapter being read. */
data class SessionMetadata(
    val title: String,
    val chapterTitle: String? = null,
)
