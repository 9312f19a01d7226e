/*
 * Picks a locale-specific cover drawable by turning a Locale into a resource name and looking that
 * name up among the app's drawables. resolveCoverRes tries the locale's own country first, then a
 * default country from countryByLanguage, then the bare language code. Latin American countries
 * all fold into one "latam" name. The chosen name goes through getIdentifier, and hasDrawable
 * confirms the id really loads; a null locale, an unknown name or a failed load all fall back to
 * the shared placeholder.
 */
package com.solviria.app.reader.utils

import android.content.Context
import androidx.core.content.ContextCompat
import java.util.Locale

/**
 * Holds no instance state; callers use the companion functions directly.
 */
class LocaleCoverHelper {

    companion object {

        /**
         * Fallback returned whenever no locale-specific drawable can be resolved or loaded.
         */
        private val placeholderRes = com.solviria.app.core.R.drawable.core_ic_default_placeholder

        /**
         * Keys are lowercase language codes and values are uppercase country codes, so values are
         * lowercased before they are matched or used as resource names.
         */
        private val countryByLanguage: Map<String, String> = mapOf(
            "en" to "US", "zh" to "CN", "nn" to "NO", "bg" to "BG", "kea" to "CV",
            "mg" to "MG", "mr" to "IN", "nds" to "DE", "zu" to "ZA", "ko" to "KR",
            "hsb" to "DE", "ak" to "GH", "kde" to "TZ", "lv" to "LV", "seh" to "MZ",
            "dz" to "BT", "mgo" to "CM", "ia" to "FR", "kkj" to "CM", "pa" to "IN",
            "mer" to "KE", "sah" to "RU", "br" to "FR", "sk" to "SK", "ml" to "IN",
            "ast" to "ES", "yue" to "CN", "cs" to "CZ", "sv" to "SE", "el" to "GR",
            "rn" to "BI", "rwk" to "TZ", "tg" to "TJ", "hu" to "HU", "af" to "ZA",
            "twq" to "NE", "bm" to "ML", "smn" to "FI", "dsb" to "DE", "khq" to "ML",
            "ku" to "IQ", "tr" to "TR", "cgg" to "UG", "ksf" to "CM", "my" to "MM",
            "cy" to "GB", "ji" to "IL", "sq" to "AL", "de" to "DE", "agq" to "CM",
            "ebu" to "KE", "lg" to "UG", "ff" to "SN", "mn" to "MN", "sd" to "PK",
            "teo" to "UG", "eu" to "ES", "wo" to "SN", "shi" to "MA", "xog" to "UG",
            "so" to "SO", "az" to "AZ", "fa" to "IR", "kab" to "DZ", "ms" to "MY",
            "nus" to "SS", "nd" to "ZW", "ug" to "CN", "kk" to "KZ", "hi" to "IN",
            "tk" to "TM", "hy" to "AM", "vai" to "LR", "vi" to "VN", "dyo" to "SN",
            "mi" to "NZ", "mt" to "MT", "ksb" to "TZ", "lb" to "LU", "luo" to "KE",
            "yav" to "CM", "ne" to "NP", "eo" to "EU", "kam" to "KE", "ro" to "RO",
            "ee" to "GH", "pl" to "PL", "ka" to "GE", "ur" to "PK", "mgh" to "MZ",
            "uz" to "UZ", "kl" to "GL", "se" to "NO", "chr" to "US", "ta" to "IN",
            "lag" to "TZ", "luy" to "KE", "bo" to "CN", "as" to "IN", "bez" to "TZ",
            "it" to "IT", "kln" to "KE", "uk" to "UA", "kw" to "GB", "mai" to "IN",
            "mzn" to "IR", "ii" to "CN", "tt" to "RU", "ksh" to "DE", "ln" to "CD",
            "naq" to "NA", "pt" to "PT", "tzm" to "MA", "gl" to "ES", "sr" to "RS",
            "fur" to "IT", "om" to "ET", "to" to "TO", "ga" to "IE", "qu" to "PE",
            "et" to "EE", "asa" to "TZ", "mua" to "CM", "jv" to "ID", "ps" to "AF",
            "sn" to "ZW", "rof" to "TZ", "km" to "KH", "zgh" to "MA", "be" to "BY",
            "fil" to "PH", "gv" to "IM", "dua" to "CM", "es" to "ES", "jgo" to "CM",
            "fo" to "FO", "gsw" to "CH", "hr" to "HR", "lt" to "LT", "guz" to "KE",
            "mfe" to "MU", "ccp" to "BD", "ja" to "JP", "lkt" to "US", "is" to "IS",
            "or" to "IN", "si" to "LK", "brx" to "IN", "ca" to "AD", "te" to "IN",
            "ks" to "IN", "ha" to "NG", "sl" to "SI", "sbp" to "TZ", "nyn" to "UG",
            "jmc" to "TZ", "fi" to "FI", "mk" to "MK", "bs" to "BA", "sw" to "TZ",
            "fy" to "NL", "nmg" to "CM", "rm" to "CH", "th" to "TH", "bn" to "BD",
            "ar" to "SA", "haw" to "US", "kn" to "IN", "dje" to "NE", "bas" to "CM",
            "nnh" to "CM", "sg" to "CF", "gu" to "IN", "lo" to "LA", "nl" to "NL",
            "ckb" to "IQ", "ky" to "KG", "mas" to "KE", "os" to "GE", "bem" to "ZM",
            "da" to "DK", "wae" to "CH", "ig" to "NG", "xh" to "ZA", "gd" to "GB",
            "am" to "ET", "rw" to "RW", "iw" to "IL", "vun" to "TZ", "lu" to "CD",
            "ki" to "KE", "yo" to "NG", "dav" to "KE", "nb" to "NO", "ti" to "ER",
            "kok" to "IN", "ewo" to "CM", "lrc" to "IQ", "ce" to "RU", "ses" to "ML"
        )

        private fun isLatamCountry(countryCode: String): Boolean {
            // Entries are lowercase, so the argument must be lowercased first; an uppercase "MX"
            // would not match.
            val latamCountries = listOf(
                "ar", "bo", "cl", "co", "cr", "cu",
                "do", "ec", "sv", "gt", "hn", "mx",
                "ni", "pa", "py", "pe", "pr",
                "uy", "ve"
            )
            return countryCode in latamCountries
        }

        private fun countryForLanguage(lang: String): String {
            // An unmapped language yields an empty string rather than null, and the caller treats
            // that as no country.
            return countryByLanguage[lang] ?: ""
        }

        // Drawable name comes from the locale's country, else the language's default
        // country, else the language code; Latin American countries share "latam".
        fun resolveCoverRes(context: Context, locale: Locale?): Int {

            if (locale == null) return placeholderRes

            // An empty country becomes null here, which sends resolution to the language-based
            // fallback; for example, es-MX gives "mx", which becomes "latam".
            var resolvedCountry: String? =
                locale.country.lowercase(Locale.ROOT)
                    .takeIf { isLatamCountry(it) || it.isNotEmpty() }
                    ?.let { if (isLatamCountry(it)) "latam" else it }

            if (resolvedCountry == null) {
                // Example: a bare "ja" locale has no country, maps to "JP" and resolves to "jp".
                val countryFromLang = countryForLanguage(locale.language)
                resolvedCountry =
                    if (isLatamCountry(countryFromLang.lowercase(Locale.ROOT))) "latam"
                    else if (countryFromLang.isNotEmpty()) countryFromLang.lowercase(Locale.ROOT)
                    else null
            }

            // Reached only when the language is not in the map; null remains after this step only
            // for an empty language.
            if (resolvedCountry == null) {
                val base = locale.language
                resolvedCountry = when {
                    isLatamCountry(base) -> "latam"
                    base.isNotEmpty() -> base
                    else -> null
                }
            }

            // getIdentifier returns 0 when no drawable has that name, including the empty name
            // used when nothing resolved.
            val resId = context.resources.getIdentifier(resolvedCountry ?: "", "drawable", context.packageName)

            // A matching name alone is not enough; the id must also load before it is returned.
            return if (hasDrawable(context, resId)) {
                resId
            } else {
                placeholderRes
            }
        }

        fun hasDrawable(context: Context, res: Int): Boolean {
            // Zero is never a valid resource id, so it is rejected without a lookup.
            if (res == 0) return false
            // Any error while loading counts as no drawable instead of propagating to the caller.
            return try {
                ContextCompat.getDrawable(context, res) != null
            } catch (_: Throwable) {
                false
            }
        }
    }
}
