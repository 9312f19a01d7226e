package bundle

import android.content.Context
import java.io.File

/**
 * Where the React host loads its JS bundle from: a bundle file installed under the app's files
 * directory (rn/main.jsbundle) when one is there, otherwise null, and the host uses the bundle in
 * assets (RNHostInitializer: main.jsbundle).
 */
object BundlePathResolver {

    private const val BUNDLE_DIR = "rn"
    private const val BUNDLE_FILE = "main.jsbundle"

    fun resolve(context: Context): String? =
        File(File(context.filesDir, BUNDLE_DIR), BUNDLE_FILE).takeIf { it.isFile }?.absolutePath
}
