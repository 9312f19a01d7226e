package logtag

/** The tag a logging.Logger2 line is filed under. */
data class LogTag(val name: String)
