package fileutils

/** File names for files copied into the app's directories. */
object FileNameUtils {
    /** "<baseName>.<extension>", or just baseName when the extension is blank. */
    fun buildFileName(baseName: String, extension: String): String =
        if (extension.isBlank()) baseName else "$baseName.${extension.removePrefix(".")}"
}
