package app.storage

import android.content.Context
import java.io.File

/**
 * App directories handed to the data layer: where downloaded apks, imported book files and book
 * covers live. Implemented by com.solviria.app.di.DirectoryProvider on top of the business
 * directories.
 */
interface CacheDirectories {
    /** Directory for copied import files. */
    fun getApkDir(context: Context): File

    /** Cache directory for downloaded upgrade apks (emptied before each download). */
    fun getBookCoverDir(context: Context): File

    /** Directory for book covers: extracted during import, or chosen by the user. */
    fun getCoverDirectory(context: Context): File

    /** Directory that holds the books' files and covers (example books are copied here). */
    fun getBookDir(context: Context): File
}
