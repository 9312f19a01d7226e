package app.network.api

/** Body of the request that starts the server's conversion of a book to EPUB. */
data class EpubConversionRequest(
    val bookId: String,
)
