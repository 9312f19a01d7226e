package book.transfer

/**
 * A key–value customization of a book with its last update time.
 */
data class BookCustomization(
    val key: String,
    val value: String,
    val updatedAt: Long
)
