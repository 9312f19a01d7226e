package app.storage

import storage.dirs.BusinessKey

/** Business directory key "book" (di.DirectoryProvider asks BusinessDirectories for its folder). */
class BookType2 private constructor() : BusinessKey {
    override val name: String = "book"

    companion object {
        val instance = BookType2()
    }
}
