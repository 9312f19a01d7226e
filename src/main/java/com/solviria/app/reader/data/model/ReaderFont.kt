/*
 * Describes one reader font, whether it is the system font, a server download or a user import,
 * and works out where its file lives on disk. Factory methods build imported fonts from an md5 and
 * an extension, and server fonts from a FontConfigItem. Every file sits under FONTS_DIR.
 * fontRelativePath uses a stored localFileName when there is one, and otherwise builds a name from
 * serverId, fontName and an extension. isDownloaded checks that path, except for system fonts.
 */
package com.solviria.app.reader.data.model

import com.solviria.app.core.base.app.BaseApp
import com.solviria.app.reader.data.model.network.response.FontConfigItem
import java.io.File
import java.util.Locale

data class ReaderFont(
    val fontName: String,
    val fontAssetsPath: String?,
    val fontFamily: String,
    val supportedLanguages: List<String> = emptyList(),
    val serverId: Int = 0,
    val serverUrl: String,
    val serverSize: Long  = 0L,
    val serverPlatform: String = "",
    val serverSequence: Int = 0,
    val md5: String = "",
    val sampleImage: String = "",
    val groupName: Map<String, String>,
    val source: FontSource = FontSource.SERVER,
    val importedAt: Long = 0L,
    val localFileName: String? = null
) {
    companion object {
        /**
         * This path is resolved under the app's filesDir, not under the cache directory.
         */
        private const val CACHE_SUB_DIR = "readium/reader_fonts"
        const val PLATFORM_ANDROID = "Android"
        /**
         * A serverId equal to this value marks the built-in system font, and both isDownloaded and
         * isReadiumFont test for it.
         */
        const val SYSTEM_FONT_ID = -1 // 系统字体ID

        /** 创建本地导入字体的实例 */
        fun createImportedFont(
            fontName: String,
            md5: String,
            extension: String,
            importedAt: Long,
            source: FontSource = FontSource.IMPORTED_LOCAL
        ): ReaderFont {
            // The family and the file name both come from the md5, so md5 "abc" with extension
            // "TTF" gives family "imported_abc" and file "imported_abc.ttf". The same md5 always
            // maps to the same file.
            val normalizedExtension = extension.lowercase(Locale.ROOT)
            return ReaderFont(
                fontName = fontName,
                fontAssetsPath = null,
                fontFamily = "imported_$md5",
                supportedLanguages = emptyList(),
                serverId = 0,
                serverUrl = "",
                serverSize = 0L,
                serverPlatform = PLATFORM_ANDROID,
                serverSequence = Int.MAX_VALUE,
                md5 = md5,
                sampleImage = "",
                groupName = emptyMap(),
                source = source,
                importedAt = importedAt,
                localFileName = "imported_${md5}.${normalizedExtension}"
            )
        }

        /** 从字体配置创建字体对象 */
        fun fromFontConfigItem(fontConfig: FontConfigItem): ReaderFont {
            // localFileName is left null, so the on-disk name is derived from serverId, the name
            // and the URL extension.
            return ReaderFont(
                fontName = fontConfig.name,
                fontAssetsPath = null, // 服务端字体没有 Assets 路径
                fontFamily = fontConfig.name,
                supportedLanguages = fontConfig.language,
                serverId = fontConfig.id,
                serverUrl = fontConfig.url,
                serverSize = fontConfig.size,
                serverPlatform = fontConfig.platform,
                serverSequence = fontConfig.sequence,
                md5 = fontConfig.md5,
                sampleImage = fontConfig.sampleImage,
                groupName = fontConfig.groupName,
                source = FontSource.SERVER
            )
        }

        /** 字体下载目录 */
        val FONTS_DIR: File by lazy {
            // The folder is created on first access and then reused, so the BaseApp instance must
            // be available by then.
            File(BaseApp.getInstance().filesDir, CACHE_SUB_DIR).apply {
                if (!exists()) mkdirs()
            }
        }
    }

    val isDownloaded: Boolean
        get() {
            if (source == FontSource.SYSTEM || serverId == SYSTEM_FONT_ID) {
                return true
            }
            // Only existence is checked here; the size and md5 fields are not compared.
            return File(fontPath).exists()
        }

    val fontPath: String
        get() {
            return File(FONTS_DIR, fontRelativePath).absolutePath
        }

    val fontRelativePath: String
        get() {
            val stableLocalFileName = localFileName
            if (!stableLocalFileName.isNullOrBlank()) {
                return stableLocalFileName
            }
            // For example, serverId 12, fontName "Noto Sans" and a URL ending in "a.OTF?v=2" give
            // "12_Noto_Sans.otf".
            val redundantNomenclature = "${serverId}_${fontName.replace(" ", "_")}."
            return "${redundantNomenclature}$fileExtension"
        }

    val fileExtension: String
        get() {
            // A local name with no dot, or one ending in a dot, yields a blank value and falls
            // through to the URL.
            val fromLocalName = localFileName
                ?.substringAfterLast('.', "")
                ?.takeIf { it.isNotBlank() }
            if (fromLocalName != null) {
                return fromLocalName.lowercase(Locale.ROOT)
            }
            return getExtensionFromUrl(serverUrl)
        }

    val isServerFont: Boolean
        get() = source == FontSource.SERVER
    val isImported: Boolean
        get() = source == FontSource.IMPORTED_LOCAL || source == FontSource.IMPORTED_WEB
    val isReadiumFont: Boolean
        get() = serverId == SYSTEM_FONT_ID

    val isDeletable: Boolean
        get() = isImported

    val fontNameWithExtension: String
        get() {
            val stableLocalFileName = localFileName
            if (stableLocalFileName != null) {
                return stableLocalFileName
            }
            return "$fontName.$fileExtension"
        }

    fun supportLanguage(it: String): Boolean? {
        // An empty list means every language is accepted. Matching ignores case, and the result is
        // never null.
        if (supportedLanguages.isEmpty()) return true

        return supportedLanguages.any { language -> language.equals(it, ignoreCase = true) }
    }


    /**
     * 从URL提取文件扩展名
     */
    private fun getExtensionFromUrl(url: String): String {
        return try {
            // A missing dot, or a dot at the very end, falls back to "ttf".
            val lastDotIndex = url.lastIndexOf('.')
            if (lastDotIndex != -1 && lastDotIndex < url.length - 1) {
                var extension = url.substring(lastDotIndex + 1).lowercase(Locale.ROOT)

                // 去除 URL 中可能的参数部分
                for (i in extension.indices) {
                    if (!extension[i].isLetterOrDigit()) {
                        extension = extension.substring(0, i)
                        break
                    }
                }
                extension
            } else {
                "ttf" // 默认扩展名
            }
        } catch (e: Exception) {
            "ttf"
        }
    }

    /**
     * Only SYSTEM skips the file check in isDownloaded, and the two IMPORTED kinds are the only
     * ones isImported and isDeletable accept.
     */
    enum class FontSource {
        SYSTEM, // 系统默认字体
        SERVER, // 从服务器下载的字体
        IMPORTED_LOCAL,  // 本地文件导入
        IMPORTED_WEB  // 网络链接导入
    }
}
