/*
 * Lists the book file formats the reader knows, each pairing a MIME type with a file extension.
 * Fixed formats are singleton objects, while Other carries any custom pair. Both values are
 * private, so outside code tells formats apart by type, or through Other's public fields.
 */
package app.model

sealed class ReaderBookFileType(
    private val mimeType: String,
    private val extension: String,
) {

    /**
     * Azw and Azw3 share one MIME type, so only the extension separates them.
     */
    object Azw : ReaderBookFileType("application/vnd.amazon.ebook", "azw")
    object Azw3 : ReaderBookFileType("application/vnd.amazon.ebook", "azw3")
    object Docx :
        ReaderBookFileType("application/vnd.openxmlformats-officedocument.wordprocessingml.document", "docx")

    object Epub : ReaderBookFileType("application/epub+zip", "epub")
    object Fb2 : ReaderBookFileType("application/x-fictionbook+xml", "fb2")
    object Markdown : ReaderBookFileType("text/markdown", "md")
    object Mobi : ReaderBookFileType("application/x-mobipocket-ebook", "mobi")
    data class Other(
        val customMimeType: String,
        val customExtension: String
    ) :
        ReaderBookFileType(customMimeType, customExtension) {
        /**
         * This replaces the generated data-class text with an OTHER(...) form.
         */
        override fun toString(): String =
            "OTHER(mimeType='$customMimeType', extension='$customExtension')"
    }

    object Pdf : ReaderBookFileType("application/pdf", "pdf")
    object Txt : ReaderBookFileType("text/plain", "txt")
    object Zip : ReaderBookFileType("application/zip", "zip")
}
