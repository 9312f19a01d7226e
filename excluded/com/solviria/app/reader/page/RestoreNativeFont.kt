/*
 * Finds the preferred font family for the publication's language, picks the matching entry from
 * the view model's list, and stores its path under that language.
 */
package com.solviria.app.reader.page

import com.solviria.app.reader.preference.ReaderPreference
import com.solviria.app.reader.utils.extensions.resolveLanguage
import app.log.ReaderLogger
import provider.LinkColorProvider
import reader.session.OnlineReadingSource

/**
 * 字体缓存：restoreNativeFont()。
 */
internal suspend fun restoreNativeFont(initData: OnlineReadingSource, fragment: NativeReaderFragment) {
                    val language = resolveLanguage(initData.publication, initData.language)
                    // With no resolved language the family stays null, so only a font whose family
                    // is null can match.
                    val preferredFontFamily = language?.let {
                        ReaderPreference.getNativeFontFamily(it)
                    }
                    val matchedFont = fragment.getReaderViewModel().updateTimerState()
                        .firstOrNull { it.fontFamily == preferredFontFamily }
                    // A path is kept only for a downloaded, non-Readium font. Otherwise the empty
                    // path overwrites any path stored earlier for that language.
                    val fontPath = if (matchedFont != null && !matchedFont.isReadiumFont() && matchedFont.isDownloaded()) {
                        matchedFont.fontPath
                    } else {
                        ""
                    }
                    ReaderPreference.saveNativeFontPath(language, fontPath)
                    ReaderLogger.debug(
                        "NativeReaderFragment",
                        "restore native font: key=$language, family=$preferredFontFamily, path=$fontPath"
                    )
}
