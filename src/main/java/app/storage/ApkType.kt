package app.storage

import storage.dirs.BusinessKey

/** Business directory key "apk" (di.DirectoryProvider asks BusinessDirectories for its folder). */
class ApkType private constructor() : BusinessKey {
    override val name: String = "apk"

    companion object {
        val instance = ApkType()
    }
}
