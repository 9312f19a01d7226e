/*
 * Provides Readium helpers for ordering a text-to-speech locator against the reader's current HTML
 * locator, testing two locators for the same position, and matching a Locale to a language. The
 * comparisons return nullable Booleans, and null means no decision. Results are traced through
 * Logger.
 */
package com.solviria.app.reader.utils

import java.util.Locale
import com.solviria.app.reader.utils.extensions.isHrefMatching
import org.readium.r2.navigator.VisualNavigator
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.util.Language
import log.Logger

object ReaderUtil {

    /**
     * 比较 Locator 对象（HTML定位与TTS定位）
     *
     * 比较TTS locator与当前HTML位置。
     *
     * @param publication Publication
     * @param navigator 导航器
     * @param ttsLocator TTS位置
     * @param htmlLocator HTML位置
     */
    suspend fun compareLocatorTts(
        publication: Publication?,
        navigator: VisualNavigator,
        ttsLocator: Locator,
        htmlLocator: Locator
    ): Boolean? {
        // When the navigator already shows the TTS position, null is returned and no ordering is
        // computed.
        val isTtsLocatorVisible = navigator.isLocatorVisible(ttsLocator)
        Logger.log("ReaderUtil", "compareLocator: isTtsLocatorVisible=$isTtsLocatorVisible,")
        // TTS定位器在页面上可见时不做比较
        if (isTtsLocatorVisible) return null

        // For different hrefs, if a publication is given and either totalProgression is missing,
        // the result of isHrefMatching is returned directly. Otherwise a missing TTS progression
        // yields null, and a missing HTML progression counts as 0.0; for example, HTML 0.42
        // against TTS 0.40 gives true.
        return if (ttsLocator.href != htmlLocator.href) {
            // href 不同时按 progression 比较，缺少 progression 时按 href 比较
            val htmlProgression = htmlLocator.locations.totalProgression
            val ttsProgression = ttsLocator.locations.totalProgression
            if (publication != null && (htmlProgression == null || ttsProgression == null)) {
                val hrefResult =
                    isHrefMatching(htmlLocator, publication, ttsLocator)
                Logger.log("ReaderUtil", "href compare result:$hrefResult")
                return hrefResult
            }
            Logger.log("ReaderUtil", "htmlLocatorProgression:$htmlProgression, ttsLocatorProgression:$ttsProgression")
            if (ttsProgression == null) {
                null
            } else {
                (htmlProgression ?: 0.0) > ttsProgression
            }
        } else {
            // href 相同时先由导航器比较
            val htmlFast = navigator.compareLocatorsWhenSamePage(ttsLocator, htmlLocator)
            Logger.log("ReaderUtil", "compareLocator: htmlFast=$htmlFast")
            // The CSS selectors are only logged and do not affect the result.
            val htmlCss = htmlLocator.locations.otherLocations["cssSelector"]
            val ttsCss = ttsLocator.locations.otherLocations["cssSelector"]
            Logger.log("ReaderUtil", "htmlCss:$htmlCss, ttsCss:$ttsCss")
            Logger.log("ReaderUtil", "htmlLocator:$htmlLocator, ttsLocator:$ttsLocator")
            htmlFast ?: ((htmlLocator.locations.progression ?: 0.0) >
                    (ttsLocator.locations.progression ?: 0.0))
        }
    }

    /**
     * Both locales must be non-null; primary languages are compared ignoring case, and the
     * fallback checks langCode against locale.language case-sensitively.
     */
    fun isLanguageMatch(locale: Locale?, targetLocale: Locale?, langCode: String = ""): Boolean {
        return locale != null && targetLocale != null &&
                (locale.language.equals(targetLocale.language, ignoreCase = true) ||
                        matchesLanguageCode(locale, langCode))
    }

    private fun matchesLanguageCode(locale: Locale, langCode: String): Boolean {
        if (langCode.isEmpty()) {
            return false
        }
        // Either Chinese name becomes "zh", so a "zh" locale matches "中文", while other codes such
        // as "en" are compared as given.
        val targetLangCode = if (langCode == "简体中文" || langCode == "中文") "zh" else langCode
        return locale.language == targetLangCode
    }

    /**
     * A missing locale or language gives null rather than false, so callers can tell "unknown"
     * apart from a mismatch.
     */
    fun isLocaleMatch(locale: Locale?, language: Language?): Boolean? {
        if (locale == null) return null
        if (language == null) return null
        return isLanguageMatch(locale, language.locale, language.code)
    }


    /**
     * 比较两个Locator对象，判断它们指向的位置是否相同
     * @param publication 出版物对象
     * @param locator1 TTS定位器
     * @param locator2 HTML定位器
     * @return 返回布尔值表示两个Locator是否匹配
     */
    fun compareLocators(publication: Publication?, locator1: Locator, locator2: Locator): Boolean? {
        // 如果两个Locator指向同一页面
        return if (locator1.href == locator2.href) {
            // For the same href, progressions are compared with null as 0.0, so two locators
            // without progression are equal. For different hrefs, nullable totalProgression values
            // are compared with ==, so two nulls also match, and this function never actually
            // returns null.
            val htmlCss = locator2.locations.otherLocations["cssSelector"]
            val ttsCss = locator1.locations.otherLocations["cssSelector"]
            Logger.log("ReaderUtil", "htmlCss:$htmlCss, ttsCss:$ttsCss")
            Logger.log("ReaderUtil", "htmlLocator:$locator2, ttsLocator:$locator1")

            // 返回两个定位是否相等
            (locator2.locations.progression ?: 0.0) ==
                    (locator1.locations.progression ?: 0.0)
        } else {
            // 如果两个Locator指向不同页面，则根据页面进度判断
            locator2.locations.totalProgression ==
                    locator1.locations.totalProgression
        }
    }
}
