package audio

import android.content.Context
import java.io.File

/**
 * Directories of the voice clone feature: recordings, imported media files, downloaded demo audio.
 */
interface AudioFileManager {
    /** Where recordings are written. */
    fun getDir(context: Context): File

    /** Where picked media files are copied and trimmed. */
    fun getImportDir(context: Context): File

    /** Where demo audio of cloned voices is downloaded. */
    fun getDownloadDir(context: Context): File
}
