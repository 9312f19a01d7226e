/*
 * Maps media files to seven supported audio and video kinds, each pairing a MIME type with an
 * extension, and falls back to OTHER for anything else. The companion turns file names, extensions
 * or MIME types into a kind, and it exposes the supported extensions and MIME types for checks.
 */
package com.solviria.feature.valnetro.impl.data.model.domain

import android.webkit.MimeTypeMap

sealed class MediaFileType(val mimeType: String, val extension: String) {
    object Flac : MediaFileType("audio/flac", "flac")
    object M4a : MediaFileType("audio/mp4", "m4a")
    object Mkv : MediaFileType("video/x-matroska", "mkv")
    object Mov : MediaFileType("video/quicktime", "mov")
    object Mp3 : MediaFileType("audio/mpeg", "mp3")
    object Mp4 : MediaFileType("video/mp4", "mp4")
    object Wav : MediaFileType("audio/wav", "wav")

    /**
     * As a data class, OTHER values are equal when their fields match; isSupportedType still
     * rejects every OTHER, since none is in supportedTypes.
     */
    data class OTHER(
        val customMimeType: String,
        val customExtension: String
    ) : MediaFileType(customMimeType, customExtension) {
        override fun toString(): String {
            return "OTHER(mimeType='$customMimeType', extension='$customExtension')"
        }
    }

    companion object {
        private val supportedTypes by lazy {
            listOf(Mp3, M4a, Wav, Flac, Mp4, Mov, Mkv)
        }

        val UNKNOWN = OTHER(
            customMimeType = "",
            customExtension = "UnknownType"
        )

        private fun getExtensionFromMimeType(mimeType: String): String {
            return MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType) ?: ""
        }

        private fun getSupportedMineTypeList(): List<String> {
            return supportedTypes.map { it.mimeType }
        }

        fun fromExtension(extension: String): MediaFileType {
            // Matching ignores case, so "MP3" gives Mp3; an unmatched extension keeps its text and
            // gets a blank MIME type.
            return supportedTypes.find { it.extension.equals(extension, true) }
                ?: OTHER(customExtension = extension, customMimeType = "")
        }

        fun fromFileName(fileName: String): MediaFileType {
            // Takes the text after the last dot, e.g. "clip.final.MOV" gives "mov" and then Mov; a
            // name without a dot gives an empty extension and so OTHER.
            val ext = fileName.substringAfterLast('.', "").lowercase()
            return fromExtension(ext)
        }

        fun fromMimeType(mimeType: String): MediaFileType {
            // Parameters after ';' are dropped, so "audio/mpeg; charset=x" matches Mp3; an
            // unmatched type asks Android's MimeTypeMap for an extension.
            val cleanMime = mimeType.substringBefore(";").trim()
            return supportedTypes.find { it.mimeType.equals(cleanMime, true) }
                ?: OTHER(customMimeType = cleanMime, customExtension = getExtensionFromMimeType(cleanMime))
        }

        val supportedExtensionList: List<String>
            get() = supportedTypes.map { it.extension }

        val supportedMineTypeArray: Array<String>
            get() = getSupportedMineTypeList().toTypedArray()

        /**
         * Strips parameters the same way fromMimeType does before comparing.
         */
        fun isSupportedMimeTypes(mimeType: String) = supportedTypes.any { it.mimeType.equals(mimeType.substringBefore(";").trim(), ignoreCase = true) }

        fun isSupportedType(fileType: MediaFileType): Boolean {
            return fileType in supportedTypes
        }
    }

    /**
     * Singletons print their class name, e.g. "Mp3"; OTHER overrides this to show its fields.
     */
    override fun toString(): String {
        return this::class.simpleName ?: "UnknownType"
    }

}
