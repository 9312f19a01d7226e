/*
 * Converts saved reading positions into Readium Locators for a given Publication. Each subtype of
 * the sealed Parcelable class holds one kind of saved data and resolves it in the suspend
 * toLocator. ProgressJson parses a JSON string and tries three sources in turn: a full Locator,
 * then a CFI lookup, then a lookup by total progression. It then normalizes the result and
 * re-resolves its href from the CFI. TtsProgressJson runs the same path and trims the result for
 * EPUB or HTML publications, while Highlight builds its locator straight from a CFI string.
 */
package com.solviria.app.reader

import android.os.Parcel
import android.os.Parcelable
import android.util.Log
import org.readium.r2.shared.publication.html.fullCfi
import app.log.ReaderLogger
import com.solviria.app.reader.page.note.enums.HighlightStyle
import com.solviria.reader.nativ.navigator.normalizePersistedNativeLocations
import kotlinx.parcelize.Parcelize
import org.json.JSONObject
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.publication.services.locateProgression
import org.readium.r2.shared.util.cfi.CFIUtil

sealed class LocatorSource : Parcelable {

    companion object {}

    /**
     * Each subtype reports a position it cannot resolve in this publication as null.
     */
    abstract suspend fun toLocator(publication: Publication): Locator?

    @Parcelize
    data class ProgressJson(private val progressJsonStr: String) : LocatorSource() {

        // Looks up the locator's own CFI again and keeps only the href from that lookup. The
        // locator comes back unchanged when no CFI resolves or the href already matches.
        private fun withResolvedHref(
            publication: Publication,
            locator: Locator,
        ): Locator {
            val resolved = locateByCfi(publication, locator.locations)
            val resolvedHref = resolved?.href
            if (resolvedHref == null || resolvedHref == locator.href) {
                return locator
            }
            return locator.copy(href = resolvedHref)
        }

        private fun locateByCfi(
            publication: Publication,
            locations: Locator.Locations,
        ): Locator? {
            // Publications that are neither EPUB nor have HTML in their reading order get null, so
            // other formats never reach CFI parsing.
            if (!supportsEpubCfi(publication)) {
                return null
            }

            val packagePath = locations.otherLocations["packagePath"] as? String
            val partialCfi = locations.otherLocations["partialCfi"] as? String
            // The full CFI is built only when both packagePath and partialCfi are non-blank.
            // Otherwise, or if that gives null, the first fragment that starts with "epubcfi(" and
            // parses is used. With neither, the lookup yields null.
            val cfi = (
                if (
                    !packagePath.isNullOrBlank() &&
                    !partialCfi.isNullOrBlank()
                ) {
                    locations.fullCfi
                } else {
                    null
                }
            ) ?: locations.fragments.firstOrNull { fragment ->
                fragment.startsWith("epubcfi(") &&
                    CFIUtil.parse(fragment) != null
            } ?: return null

            return CFIUtil.createLocatorByCfi(publication, cfi)
        }

        // The normalizing is delegated to normalizePersistedNativeLocations, and the log entry is
        // written only when the result is not equal to the input.
        private fun normalizePersistedLocator(
            locator: Locator,
            publication: Publication,
        ): Locator {
            val normalizedLocator = locator.normalizePersistedNativeLocations(publication)
            if (normalizedLocator != locator) {
                ReaderLogger.info(
                    "LocatorSource",
                    "ProgressJson.toLocator: normalized persisted locator locations",
                )
            }
            return normalizedLocator
        }

        // Last fallback, used when there is neither a full locator nor a usable CFI: it finds a
        // locator at the saved totalProgression and lays the saved values over it.
        private suspend fun restoreByTotalProgression(
            publication: Publication,
            progressJsonObj: JSONObject,
            persistedLocations: Locator.Locations,
        ): Locator? {
            val totalProgression = persistedLocations.totalProgression ?: return null
            val locatedByProgression = publication.locateProgression(totalProgression)
                ?: return null
            // Saved fragments win if there are any; otherwise the located locator's fragments are
            // kept.
            val fragments = persistedLocations.fragments.takeIf { it.isNotEmpty() }
                ?: locatedByProgression.locations.fragments
            // Example: saved totalProgression 0.42 with progression null keeps the located
            // progression but forces totalProgression to 0.42. In otherLocations, saved keys
            // override located ones, and nativeApproximateTotal=true is added last, so it always
            // ends up true.
            return locatedByProgression.copy(
                title = progressJsonObj.opt("title") as? String
                    ?: locatedByProgression.title,
                locations = locatedByProgression.locations.copy(
                    fragments = fragments,
                    progression = persistedLocations.progression
                        ?: locatedByProgression.locations.progression,
                    position = persistedLocations.position
                        ?: locatedByProgression.locations.position,
                    totalProgression = totalProgression,
                    otherLocations = locatedByProgression.locations.otherLocations +
                        persistedLocations.otherLocations +
                        mapOf("nativeApproximateTotal" to true),
                ),
                text = Locator.Text.fromJSON(progressJsonObj.optJSONObject("text")),
            )
        }

        override suspend fun toLocator(publication: Publication): Locator? {
            try {
                // A blank string is rejected here, before JSONObject would throw on it.
                if (progressJsonStr.isBlank()) {
                    ReaderLogger.error(
                        "LocatorSource",
                        "ProgressJson.toLocator: progressJsonStr is blank",
                    )
                    return null
                }
                var result: Locator?
                val progressJsonObj = JSONObject(progressJsonStr)
                val locationJson = progressJsonObj.optJSONObject("locations")
                // When the JSON is not a complete Locator, fromJSON gives null, and the locations
                // are taken from the nested "locations" object alone.
                val locator = Locator.fromJSON(JSONObject(progressJsonObj.toString()))
                val locations = locator?.locations
                    ?: Locator.Locations.fromJSON(locationJson?.let { JSONObject(it.toString()) })

                // locator.json 是完整的 Locator
                result = locator

                // locations.json 是 Locations
                if (result == null) {
                    // On the CFI path, the saved locations replace the looked-up ones as a whole.
                    // Title and text from the JSON replace the looked-up values only when present.
                    result = locateByCfi(publication, locations)?.let { located ->
                        located.copy(
                            title = progressJsonObj.opt("title") as? String
                                ?: located.title,
                            locations = locations,
                            text = progressJsonObj.optJSONObject("text")?.let {
                                Locator.Text.fromJSON(it)
                            } ?: located.text,
                        )
                    }
                }
                // Reached only when both the full-Locator and CFI paths failed.
                if (result == null) {
                    result = restoreByTotalProgression(
                        publication = publication,
                        progressJsonObj = progressJsonObj,
                        persistedLocations = locations,
                    )
                }

                if (result == null) {
                    ReaderLogger.warn(
                        "LocatorSource",
                        "ProgressJson.toLocator: result=null, progressJsonStr=$progressJsonStr",
                    )
                    return null
                }

                // Normalization runs first, so withResolvedHref reads the normalized locations
                // when it looks up the CFI.
                val resolved = withResolvedHref(
                    publication = publication,
                    locator = normalizePersistedLocator(result, publication),
                )
                ReaderLogger.debug(
                    "LocatorSource",
                    "ProgressJson.toLocator: progressJsonStr=$progressJsonStr, result=${resolved.toJSON()}",
                )
                return resolved
            } catch (e: Exception) {
                // Any exception, such as a JSONException from malformed input, is logged and
                // turned into null. Callers therefore cannot tell a parse error from an
                // unresolvable position.
                ReaderLogger.error(
                    "LocatorSource",
                    "ProgressJson.toLocator: progressJsonStr=$progressJsonStr, error=${Log.getStackTraceString(e)}",
                )
                return null
            }
        }
    }

    @Parcelize
    data class Highlight(
        val id: String,
        val style: HighlightStyle,
        private val cfi: String,
        private val originalText: String = "",
    ) : LocatorSource() {
        /**
         * A CFI that does not parse, or that parses but yields no locator, gives null.
         */
        override suspend fun toLocator(publication: Publication): Locator? {
            val cfiParsed = CFIUtil.parse(cfi)
            if (cfiParsed != null) {
                val locator = CFIUtil.createLocatorByParsedCfi(publication, cfiParsed)
                if (locator != null) {
                    // CFI 未解析出文本时，用原始文本兜底。
                    val highlight = locator.text.highlight
                    return if (highlight.isNullOrEmpty() && originalText.isNotEmpty()) {
                        // The new Text carries only highlight, so any before or after text from
                        // the CFI locator is dropped.
                        locator.copy(
                            text = Locator.Text(highlight = originalText),
                        )
                    } else {
                        locator
                    }
                }
                return null
            }
            return null
        }
    }

    @Parcelize
    data class TtsProgressJson(private val progressJsonStr: String) : LocatorSource() {

        /**
         * Resolves through the same ProgressJson path, so TTS positions get the same fallbacks,
         * normalization and href resolution.
         */
        override suspend fun toLocator(publication: Publication): Locator? {
            val locator = ProgressJson(progressJsonStr).toLocator(publication)
                ?: return null
            return if (
                publication.conformsTo(Publication.Profile.EPUB) ||
                supportsEpubCfi(publication)
            ) {
                // Trimming applies only to EPUB or HTML-based publications; others get the locator
                // exactly as ProgressJson returned it.
                locator.trimLocator()
            } else {
                locator
            }
        }
    }
}

/** Whether locators of the publication can carry EPUB CFIs: EPUBs and other HTML-based publications. */
private fun supportsEpubCfi(publication: Publication): Boolean =
    publication.conformsTo(Publication.Profile.EPUB) || publication.readingOrder.any { it.mediaType?.isHtml == true }
