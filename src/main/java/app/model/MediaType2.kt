package app.model

/**
 * Each subtype fixes its MIME type and extension. Both stay private, so code outside reads them
 * only through the toString override in Other.
 */
sealed class MediaType2(
    private val mimeType: String,
    private val extension: String,
) {

    /**
     * Azw and Azw3 share one MIME type, so the extension is the only field that tells them apart.
     */
    object Azw : MediaType2("application/vnd.amazon.ebook", "azw")
    object Azw3 : MediaType2("application/vnd.amazon.ebook", "azw3")
    object Docx :
        MediaType2("application/vnd.openxmlformats-officedocument.wordprocessingml.document", "docx")

    object Epub : MediaType2("application/epub+zip", "epub")
    object Fb2 : MediaType2("application/x-fictionbook+xml", "fb2")
    object Markdown : MediaType2("text/markdown", "md")
    object Mobi : MediaType2("application/x-mobipocket-ebook", "mobi")
    /**
     * Other is a data class, so two instances are equal when both the MIME type and the extension
     * match.
     */
    data class Other(
        val customMimeType: String,
        val customExtension: String
    ) :
        MediaType2(customMimeType, customExtension) {
        override fun toString(): String =
            "OTHER(mimeType='$customMimeType', extension='$customExtension')"
    }

    object Pdf : MediaType2("application/pdf", "pdf")
    object Txt : MediaType2("text/plain", "txt")
    object Zip : MediaType2("application/zip", "zip")
}
