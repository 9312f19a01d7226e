package audio

import android.content.Context
import storage.dirs.BusinessKey
import storage.dirs.DirectoryProvider
import java.io.File

/**
 * Puts the voice clone directories under the app's business directory "voice_clone": record,
 * import and download, each created on first use.
 */
class AudioFileManagerImpl(private val directoryProvider: DirectoryProvider) : AudioFileManager {

    private object VoiceCloneKey : BusinessKey {
        override val name: String = "voice_clone"
    }

    private fun subDir(context: Context, name: String): File =
        File(directoryProvider.getBusinessDir(context, VoiceCloneKey), name).apply { mkdirs() }

    override fun getDir(context: Context): File = subDir(context, "record")

    override fun getImportDir(context: Context): File = subDir(context, "import")

    override fun getDownloadDir(context: Context): File = subDir(context, "download")
}
