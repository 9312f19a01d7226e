/*
 * Copies font files chosen through content URIs into the app's fonts directory and records them in
 * the saved font list. importFonts switches to the IO dispatcher and holds a mutex while it loads
 * the saved list once and imports each URI in order through importSingleFont. Each success is
 * added to the working list, so later URIs in the same batch are checked for duplicates against
 * it. The list is saved and the cached font list reloaded only if at least one import succeeded.
 * importFont is a one-URI wrapper around the same path.
 */
package com.solviria.app.reader.usecase

import android.content.Context
import android.net.Uri
import com.solviria.app.core.utils.UriFileUtils
import com.solviria.app.reader.data.model.FontFileType
import com.solviria.app.reader.data.model.ReaderFont
import com.solviria.app.reader.data.model.ReaderFont.FontSource
import com.solviria.app.reader.page.ReaderRepository
import com.solviria.app.reader.preference.ReaderPreference
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import app.log.ReaderLogger

internal object FontImportManager {

    /**
     * Serializes the whole load, import and save sequence, so two concurrent imports cannot both
     * load the same list and then save over each other's additions.
     */
    private val mutex = Mutex()

    private suspend fun importSingleFont(
        context: Context,
        uri: Uri,
        source: FontSource,
        importedFonts: List<ReaderFont>,
    ): FontResult {
        val metadata = runCatching { with(UriFileUtils) { context.getUriMetadata(uri) } }.getOrElse {
            ReaderLogger.error("FontImportManager", "Failed to read font metadata: $uri", it)
            return FontResult.Failed(cause = it)
        }
        val fileType = FontFileType.resolve(
            extension = metadata.extension,
            mimeType = metadata.mimeType,
        ) ?: return FontResult.UnsupportedFormat

        // The md5 is the duplicate key, so a blank hash fails with no cause instead of matching
        // other fonts.
        if (metadata.md5.isBlank()) return FontResult.Failed()

        // Matching is by content hash only, so the same bytes under another file name still count
        // as a duplicate.
        if (importedFonts.any { it.md5 == metadata.md5 }) {
            return FontResult.Duplicate
        }

        val font = ReaderFont.createImportedFont(
            fontName = metadata.fileName,
            md5 = metadata.md5,
            extension = fileType.extension,
            importedAt = System.currentTimeMillis(),
            source = source,
        )

        val fontFile = File(ReaderFont.FONTS_DIR, font.fontRelativePath)
        try {
            // A null stream is turned into an exception, so it goes through the same catch as a
            // failed copy.
            context.contentResolver.openInputStream(uri)?.use { input ->
                FileOutputStream(fontFile).use { output -> input.copyTo(output) }
            } ?: error("Unable to open font uri: $uri")
        } catch (error: Throwable) {
            ReaderLogger.error("FontImportManager", "Failed to copy font: $uri", error)
            // Removes any partly written file, so a failed copy leaves nothing in the fonts
            // directory.
            if (fontFile.exists()) fontFile.delete()
            return FontResult.Failed(cause = error)
        }

        return FontResult.Success(font)
    }

    suspend fun importFont(
        context: Context,
        uri: Uri,
        source: FontSource = FontSource.IMPORTED_LOCAL,
    ): FontResult = importFonts(context, listOf(uri), source).single()

    suspend fun importFonts(
        context: Context,
        uris: List<Uri>,
        source: FontSource = FontSource.IMPORTED_LOCAL,
    ): List<FontResult> = withContext(Dispatchers.IO) {
        runCatching {
            mutex.withLock {
                val importedFonts = ReaderPreference.loadFonts().toMutableList()
                val results = uris.map { uri ->
                    val result = importSingleFont(
                        context = context,
                        uri = uri,
                        source = source,
                        importedFonts = importedFonts,
                    )
                    // Adds the new font to the working list so a repeated URI later in this batch
                    // is reported as Duplicate.
                    if (result is FontResult.Success) importedFonts += result.font
                    result
                }
                // A batch with no successes writes nothing and skips the cache reload.
                if (results.any { it is FontResult.Success }) {
                    ReaderPreference.saveFonts(importedFonts)
                    ReaderRepository.loadCachedFontList()
                }
                results
            }
        }.getOrElse {
            ReaderLogger.error("FontImportManager", "Failed to import fonts", it)
            // Any exception inside the lock becomes a Failed result with the same cause for every
            // URI, which keeps the list the same length as uris.
            uris.map { _ -> FontResult.Failed(cause = it) }
        }
    }
}
