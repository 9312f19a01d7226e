package app.storage

import storage.dirs.BusinessKey

/** Business directory key "book_cover" (di.DirectoryProvider asks BusinessDirectories for its folder). */
class BookCoverType private constructor() : BusinessKey {
    override val name: String = "book_cover"

    companion object {
        val instance = BookCoverType()
    }
}
