package app.footnote

/**
 * Popup payload returned by AnchorTable for FootnotePopup links.
 */
data class FootnoteContent(
    val html: String,
    val title: String? = null,    // Optional title, if known.
    val sourceXhtmlHref: String
)
