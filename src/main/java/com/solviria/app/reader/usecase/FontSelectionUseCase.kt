/*
 * Holds the reader's font picker state for one publication. Preset fonts from ReaderRepository,
 * fonts from the server config and user-imported fonts are merged with the publication's content
 * language into one OrganizedFonts snapshot. serverFonts is first filled from the cached config
 * and then replaced by a background server fetch. importedFonts mirrors the saved fonts, newest
 * first. Each change to the snapshot or to the font preferences reruns initSelectedFont, and font
 * downloads report their progress into a map keyed by server id.
 */
package com.solviria.app.reader.usecase

import com.solviria.app.core.handler.download.IDownloader
import com.solviria.app.core.model.Result
import com.solviria.app.reader.data.model.ReaderFont
import com.solviria.app.reader.data.model.network.response.FontConfigItem
import com.solviria.app.reader.page.ReaderRepository
import com.solviria.app.reader.preference.ReaderPreference
import com.solviria.app.reader.utils.ReaderLanguageResolver
import com.solviria.app.reader.utils.extensions.resolveLanguage
import com.solviria.app.reader.utils.LanguageTag
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.util.Language
import app.log.ReaderLogger
import app.service.locator.ServiceLocator
import download.DownloaderProvider

class FontSelectionUseCase(
    private val viewModelScope: CoroutineScope,
    private val publication: Publication) {
    /**
     * One grouping of fonts for the picker. Downloaded groups use a LinkedHashMap so that groups
     * stay in the order organizeFonts first met them, which follows ascending serverSequence.
     */
    data class OrganizedFonts(
        val importedFonts: List<ReaderFont> = emptyList(),
        val systemFonts: List<ReaderFont> = emptyList(),
        val downloadedFontGroups: LinkedHashMap<String, List<ReaderFont>> = linkedMapOf()
    ) {
        /**
         * The order is imported, then system, then downloaded group by group. A lookup by family
         * name with firstOrNull therefore prefers an imported font over a system or downloaded
         * font with the same family.
         */
        val allFonts: List<ReaderFont>
            get() = importedFonts + systemFonts + downloadedFontGroups.values.flatten()
    }

    companion object {
        private const val TAG = "FontSelectionUseCase"
    }

    /**
     * Kept lazy so that getFontsFlow, called from the organizedFontsState initializer and from
     * initSelectedFont, always hands back the same ReaderRepository.fonts instance.
     */
    private val lazyFontsFlow = lazy {
        createFontsFlow()
    }

    /**
     * Server fonts already limited to the "Android" platform. getFontConfigs writes it twice: once
     * from the local cache and again when the server answers.
     */
    private val serverFonts = MutableStateFlow<List<ReaderFont>>(emptyList())
    private val serverFontsState: StateFlow<List<ReaderFont>> = serverFonts.asStateFlow()

    /**
     * Declared above organizedFontsState because Kotlin initializes properties in declaration
     * order, and combine reads this field and serverFonts while that initializer runs.
     */
    private val importedFonts = MutableStateFlow<List<ReaderFont>>(emptyList())
    private val importedFontsState: StateFlow<List<ReaderFont>> = importedFonts.asStateFlow()


    /**
     * Recomputed whenever the presets, server fonts, imported fonts or content language emit.
     * Eagerly keeps it collecting in viewModelScope, and the empty OrganizedFonts stands until the
     * first combined value arrives.
     */
    private val organizedFontsState: StateFlow<OrganizedFonts> =
        combine(getFontsFlow(), serverFonts, importedFonts, ReaderLanguageResolver.getContentLanguageFlow(publication)) { presetFonts, serverFonts, importedFonts, languageState ->
            val language = languageState.language
            organizeFonts(presetFonts, serverFonts, importedFonts, language)
        }.stateIn(viewModelScope, SharingStarted.Eagerly, OrganizedFonts())

    /**
     * Maps a font's server id as a string to a fraction from 0 to 1. The helpers below replace the
     * whole map rather than mutating it in place, so every change reaches collectors as a new
     * StateFlow value.
     */
    private val downloadProgress = MutableStateFlow<Map<String, Float>>(emptyMap())
    private val downloadProgressState: StateFlow<Map<String, Float>> = downloadProgress.asStateFlow()

    /**
     * Null until initSelectedFont finds a font. If no preset, downloaded or imported font exists,
     * it can be set back to null.
     */
    private val selectedFont = MutableStateFlow<ReaderFont?>(null)
    private val selectedFontState: StateFlow<ReaderFont?> = selectedFont.asStateFlow()

    private val fontPreferences: StateFlow<Map<String, String>> = ReaderPreference.getFontPreferenceFlow()
    private val savedFonts: StateFlow<List<ReaderFont>> = ReaderPreference.savedFonts()
    init {
        // The cached config is applied at once, while the server refresh runs as its own coroutine
        // inside getFontConfigs.
        viewModelScope.launch {
            getFontConfigs()
        }

        viewModelScope.launch {
            savedFonts.collect {
                importedFonts.value = it.sortedWith(ImportedFontsComparator())
            }
        }

        // The snapshot and the preferences both feed the choice, so either one changing reruns the
        // selection. Each call launches a fresh coroutine.
        viewModelScope.launch {
            getOrganizedFontsState().collect {
                initSelectedFont()
            }
        }
        viewModelScope.launch {
            fontPreferences.collect {
                initSelectedFont()
            }
        }
    }

    /**
     * Picks the font for this book's language key. The saved family for that key wins. Otherwise
     * the first preset font is used, then the first font of the first non-empty downloaded group,
     * then the newest imported font.
     */
    private fun initSelectedFont() {
        viewModelScope.launch {
            val fileOriginLanguage = ReaderLanguageResolver.resolveContentLanguage(publication)
            val fileOriginLanguageTag = fileOriginLanguage?.resolveLanguage()
            val key: String? = publication.resolveLanguage(ReaderRepository.cachedBookFilePath.orEmpty())
            ReaderLogger.debug(TAG, "initSelectedFont lan key:$key, $fileOriginLanguageTag")
            // With no key there is no preference to look up, so the current selection is left as
            // it is.
            if (key == null) {
                return@launch
            }
            val currentOrganized = getOrganizedFontsState().value
            val savedFontFamily = ReaderPreference.getFontPreference(key)
            // Searches every group of the snapshot read at this moment, so a family that has not
            // yet arrived from the server leads to a fallback. The next snapshot emission repeats
            // the search.
            val find = currentOrganized.allFonts.firstOrNull { font ->
                font.fontFamily == savedFontFamily

            }
            val currentValue = getFontsFlow().value
            ReaderLogger.debug(TAG, "find ${find?.fontFamily} fonts:$currentOrganized, $currentValue")
            // The snapshot can still be the empty initial value, so the preset list is read
            // directly as a second source.
            val system = currentOrganized.systemFonts.firstOrNull() ?: getFontsFlow().value.firstOrNull()
            val downloadedFont = currentOrganized.downloadedFontGroups.values.firstNotNullOfOrNull { it.firstOrNull() }
            val firstImported = currentOrganized.importedFonts.firstOrNull()
            if (find == null) {
                val updatedFont = if (system != null) {
                    system
                } else if (downloadedFont != null) {
                    downloadedFont
                } else {
                    firstImported
                }
                selectedFont.value = updatedFont
            } else {
                selectedFont.value = find
            }

        }
    }


    /**
     * Exposes presets as system fonts unchanged. Server fonts are filtered, sorted and grouped,
     * and imported fonts are sorted newest first. Any exception falls back to a result holding
     * only the imported fonts.
     */
    private fun organizeFonts(
        presetFonts: List<ReaderFont>,
        serverFonts: List<ReaderFont>,
        importedFonts: List<ReaderFont>,
        contentLanguage: Language?): OrganizedFonts {
        ReaderLogger.debug(TAG, "presetFonts:$presetFonts, serverFonts: $serverFonts", )
        ReaderLogger.debug(TAG, "presetFontSize:${presetFonts.size}, serverFontSize: ${serverFonts.size}", )
        try {
            val publicationLanguage = contentLanguage?.resolveLanguage()
            val defaultGroupName = LanguageTag.resolveDefault()
            ReaderLogger.debug(TAG, "publicationLanguage:$publicationLanguage")

            // Sorted by ascending serverSequence before grouping, so each group keeps that order
            // and the first-seen group comes first in the map.
            val downloadedCandidates = serverFonts
                .filter { it.serverPlatform == "Android" }
                .sortedWith(ServerSequenceComparator())

            // Keeps a font unless supportLanguage returns false, so both true and null pass. A
            // blank or missing language skips this filter.
            val filteredByLanguage = if (!publicationLanguage.isNullOrBlank()) {
                downloadedCandidates.filter { font ->
                    font.supportLanguage(publicationLanguage) != false
                }
            } else {
                downloadedCandidates
            }

            // If the language filter removes every candidate, all Android candidates are offered
            // instead of an empty section. For example, three fonts that all return false for the
            // language still appear.
            val effectiveDownloaded = if (filteredByLanguage.isNotEmpty()) {
                filteredByLanguage
            } else {
                downloadedCandidates
            }

            val downloadedGroups = linkedMapOf<String, MutableList<ReaderFont>>()
            // A font without a name for the default group tag is placed under the "" key.
            effectiveDownloaded.forEach { font ->
                val key = font.groupName[defaultGroupName] ?: ""
                val currentGroups = downloadedGroups.getOrPut(key) { mutableListOf() }
                // Duplicates are checked only within one group and only for non-blank md5. Two
                // fonts with md5 "a" in the same group keep only the one with the lower
                // serverSequence, while fonts with blank md5 are all kept.
                val isDuplicateMd5 = font.md5.isNotBlank() && currentGroups.any { it.md5 == font.md5 }
                if (!isDuplicateMd5) {
                    currentGroups.add(font)
                }
            }

            ReaderLogger.debug(TAG,
                buildString {
                    append("Organized fonts system=")
                    append(presetFonts.size)
                    append(", downloadGroup=")
                    append(downloadedGroups.size)
                    append(", imported=")
                    append(importedFonts.size)
                }
            )

            // Copies each mutable group into a read-only list so the snapshot does not share the
            // lists built above.
            return OrganizedFonts(importedFonts.sortedWith(ImportedFontsComparator()), presetFonts, downloadedFontGroups = downloadedGroups.mapValuesTo(linkedMapOf()) { it.value.toList() })
        } catch (e: Exception) {
            ReaderLogger.error(TAG, "Error organizing fonts: ${e.message}")
            // System fonts and downloaded groups are empty here, so initSelectedFont can only fall
            // back to a preset from getFontsFlow or to an imported font.
            return OrganizedFonts(importedFonts = importedFonts.sortedWith(FallbackImportedFontsComparator()))
        }
    }


    private fun createFontsFlow(): StateFlow<List<ReaderFont>> {
        return ReaderRepository.fonts
    }

    /**
     * Removing the entry is what takes a font off getDownloadingFontIds.
     */
    private fun removeDownloadProgress(fontId: String) {
        val updated = downloadProgress.value.toMutableMap()
        updated.remove(fontId)
        downloadProgress.value = updated
    }

    private fun putDownloadProgress(fontId: String, progress: Float) {
        val updated = downloadProgress.value.toMutableMap()
        updated[fontId] = progress
        downloadProgress.value = updated
    }

    /**
     * Null means the font has no entry, either because it was never started or because it has been
     * cleared.
     */
    fun getDownloadProgress(fontId: String): Float? {
        return downloadProgress.value[fontId]
    }

    fun getDownloadProgressState(): StateFlow<Map<String, Float>> = downloadProgressState

    fun getDownloadingFontIds(): List<String> = downloadProgress.value.keys.toList()




    fun getServerFontsState(): StateFlow<List<ReaderFont>> = serverFontsState



    /**
     * Returns the cached configs at once and does not wait for the server. The launched fetch
     * updates serverFonts later.
     */
    suspend fun getFontConfigs(): List<FontConfigItem> {
        return try {
            val localConfigs = ReaderPreference.getFontConfigList()
            // An empty cache leaves serverFonts as it was.
            if (localConfigs.isNotEmpty()) {
                serverFonts.value = localConfigs.map { ReaderFont.fromFontConfigItem(it) }.filter { it.serverPlatform == "Android" }
                ReaderLogger.debug(TAG, "Loaded font configs from local cache: ${localConfigs.size}")
            }
            // Fetch fresh config in background and update immediately when success
            viewModelScope.launch(Dispatchers.IO) {
                // Runs on Dispatchers.IO in viewModelScope and catches its own errors, since the
                // outer try has already returned by the time this code runs.
                try {
                    when (val result = ReaderRepository.getFontConfigsFromServer()) {
                        is Result.Success -> {
                            val freshConfigs = result.data
                            // An empty server answer keeps the cached list rather than clearing
                            // the server fonts.
                            if (freshConfigs.isNotEmpty()) {
                                serverFonts.value = freshConfigs.map { config: FontConfigItem -> ReaderFont.fromFontConfigItem(config) }.filter { it.serverPlatform == "Android" }
                                ReaderLogger.debug(TAG, "Updated font configs from server: ${freshConfigs.size}")
                                freshConfigs.forEach {
                                    config: FontConfigItem -> ReaderLogger.debug(TAG, "$config")
                                }
                            }
                        }
                        else -> {
                            ReaderLogger.error(TAG, "Failed to get font configs from server")
                        }
                    }
                } catch (e: Exception) {
                    ReaderLogger.error(TAG, "Error getting font configs from server: ${e.message}")
                }
            }

            localConfigs
        } catch (e: Exception) {
            ReaderLogger.error(TAG, "Error getting font configs: ${e.message}")
            emptyList()
        }
    }

    fun getSelectedFontState(): StateFlow<ReaderFont?> = selectedFontState

    fun getOrganizedFontsState(): StateFlow<OrganizedFonts> = organizedFontsState

    /**
     * Reading .value triggers the lazy on the first call, so every caller shares one flow
     * instance.
     */
    fun getFontsFlow(): StateFlow<List<ReaderFont>> {
        return lazyFontsFlow.value
    }

    /**
     * Returns false for a font that cannot be deleted or whose md5 matches nothing. It removes
     * every imported entry sharing that md5, saves the list before touching the file, and still
     * returns true if the file delete fails.
     */
    suspend fun removeImportedFont(font: ReaderFont): Boolean {
        if (!font.isDeletable) return false
        val updated = importedFonts.value.filter { it.md5 != font.md5 }
        if (updated.size == importedFonts.value.size) {
            return false
        }
        importedFonts.value = updated
        ReaderPreference.setImportedFontList(updated)
        try {
            val file = File(font.fontPath)
            if (file.exists()) {
                file.delete()
            }
        } catch (t: Throwable) {
            ReaderLogger.error(TAG, "Failed to delete imported font file: ${font.fontPath}", t)
        }
        // Reloads the repository font list after the file is gone.
        ReaderRepository.loadCachedFontList()
        return true
    }


    suspend fun downloadFontFile(
        font: ReaderFont
    ) {
        try {
            val params = IDownloader.DownloadParams(
                uniqueId = font.serverId.toString(),
                fileUrl = font.serverUrl,
                downloadDir = ReaderFont.FONTS_DIR,
                downloadFileName = font.fontRelativePath,
                useRangeDownload = true,
                tag = "font",
                priority = IDownloader.DownloadPriority.HIGH
            )

            // Starting at -10 makes the first 0% event pass the check below. Later events are
            // logged only after ten more points, so 0, 5, 12 and 19 percent log at 0 and 12.
            var lastLoggedPercentage = -10

            // The 0 entry makes the font show as downloading before the first progress event
            // arrives.
            putDownloadProgress(font.serverId.toString(), 0f)

            DownloaderProvider.get().download(params).collect { event ->
                when (event) {
                    is IDownloader.DownloadEvent.Progress -> {
                        // A total of zero or less reports 0, which avoids dividing by zero.
                        val progress = if (event.total > 0) {
                            event.downloaded.toFloat() / event.total
                        } else {
                            0f
                        }

                        putDownloadProgress(font.serverId.toString(), progress)

                        val currentPercentage = (progress * 100).toInt()
                        if (currentPercentage >= lastLoggedPercentage + 10 || currentPercentage >= 100) {
                            lastLoggedPercentage = currentPercentage
                            ReaderLogger.debug(TAG, "Download progress for ${font.fontName}: $currentPercentage% (${event.downloaded}/${event.total} bytes)")
                        }
                    }
                    is IDownloader.DownloadEvent.Completed -> {
                        // Completion, failure or an exception clears the entry. Idle and
                        // cancelled events leave the last progress in the map.
                        removeDownloadProgress(font.serverId.toString())
                        ReaderLogger.debug(TAG, "Font file downloaded successfully: ${font.fontName}")
                    }
                    is IDownloader.DownloadEvent.Failed -> {
                        removeDownloadProgress(font.serverId.toString())
                        ReaderLogger.error(TAG, "Failed to download font file: ${font.fontName}")
                    }

                    IDownloader.DownloadEvent.Idle,
                    IDownloader.DownloadEvent.Cancelled -> {
                    }
                }
            }
        } catch (e: Exception) {
            ReaderLogger.error(TAG, "Failed to download font file: ${font.fontName}}, error: ${e.message}")
            removeDownloadProgress(font.serverId.toString())
        }
    }


    /**
     * Orders by importedAt, newest first, because the arguments are swapped in compareValues.
     */
    private class ImportedFontsComparator: Comparator<ReaderFont> {
        override fun compare(o1: ReaderFont, o2: ReaderFont): Int {
            return compareValues(o2.importedAt, o1.importedAt)
        }
    }

    /**
     * Orders exactly like ImportedFontsComparator. It is used in the error path of organizeFonts.
     */
    private class FallbackImportedFontsComparator: Comparator<ReaderFont> {
        override fun compare(o1: ReaderFont, o2: ReaderFont): Int {
            return compareValues(o2.importedAt, o1.importedAt)
        }
    }

    /**
     * Orders by ascending serverSequence.
     */
    private class ServerSequenceComparator: Comparator<ReaderFont> {
        override fun compare(o1: ReaderFont, o2: ReaderFont): Int {
            return compareValues(o1.serverSequence, o2.serverSequence)
        }
    }
}
