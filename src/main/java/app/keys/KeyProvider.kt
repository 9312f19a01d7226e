package app.keys

/** Gives the password that opens the package of model [modelId] at [version]; null opens a plain package. */
internal fun interface KeyProvider {
    operator fun invoke(modelId: String, version: String): CharArray?
}

/**
 * The app derives model package passwords from material it keeps hidden. None of it is in this
 * build, so no password is given: plain packages install, encrypted ones are refused when
 * unpacked (ModelPackageException).
 */
internal object DefaultKeyProvider : KeyProvider {
    override fun invoke(modelId: String, version: String): CharArray? = null
}
