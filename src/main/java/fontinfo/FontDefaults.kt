package fontinfo

/** The reader's system-default font entry: it has no file, only this fixed family key. */
object FontDefaults {
    private const val SYSTEM_DEFAULT_FAMILY = "system_default"

    /** The family key the system-default font is stored and matched under. */
    fun defaultFontHash(): String = SYSTEM_DEFAULT_FAMILY
}
