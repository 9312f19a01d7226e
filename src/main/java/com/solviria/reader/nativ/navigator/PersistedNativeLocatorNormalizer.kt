/*
 * Migrates persisted locators into the position form the native reader reads. For text
 * publications, the legacy chapter index, start and end keys in otherLocations are rewritten
 * through NativeChapterLocations and then removed. For other publications that support EPUB CFI,
 * an epubcfi fragment is first copied into CFI locations, and then the same legacy cleanup runs. A
 * canonical position that is already present wins over the legacy keys. Publications of neither
 * kind are returned unchanged.
 */
package com.solviria.reader.nativ.navigator

import epub.supportsEpubCfi
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.publication.html.partialCfi
import com.solviria.reader.nativ.codec.NativeChapterLocations
import com.solviria.reader.nativ.codec.NativeChapterRange

private val LEGACY_KEYS = setOf(
    "nativeChapterIndex",
    "nativeChapterStartPos",
    "nativeChapterEndPos"
)

/**
 * Yields null unless index and start are non-negative numbers; a missing or non-numeric end stays
 * null, while an end below start (e.g. 10 to 5) rejects the whole range.
 */
internal fun Locator.Locations.legacyNativeTextRangePosition(): NativeChapterRange? {
    val values = otherLocations
    val chapterIndex = (values["nativeChapterIndex"] as? Number)?.toInt() ?: return null
    val charStart = (values["nativeChapterStartPos"] as? Number)?.toInt() ?: return null
    val charEnd = (values["nativeChapterEndPos"] as? Number)?.toInt()
    return if (chapterIndex >= 0 && charStart >= 0 && (charEnd == null || charEnd >= charStart)) {
        NativeChapterRange(chapterIndex, charStart, charEnd)
    } else {
        null
    }
}

internal fun Locator.Locations.normalizeLegacyNativeTextLocations(): Locator.Locations {
    val values = otherLocations
    val hasOwnedLegacyKey = LEGACY_KEYS.any(values::containsKey)
    val canonical = NativeChapterLocations.read(this)
    val legacy = legacyNativeTextRangePosition()
    // With no usable position, any stray legacy keys are still dropped.
    val normalizedPosition = canonical ?: legacy ?: return if (hasOwnedLegacyKey) {
        copy(otherLocations = values - LEGACY_KEYS)
    } else {
        this
    }
    // Already canonical with no legacy keys, so there is nothing to migrate.
    if (canonical != null && !hasOwnedLegacyKey) return this
    // If writing fails, the locations are returned untouched, legacy keys included.
    return NativeChapterLocations.write(this, normalizedPosition)?.let { normalized ->
        normalized.copy(otherLocations = normalized.otherLocations - LEGACY_KEYS)
    } ?: this
}

/**
 * Converts EPUB locators when supported and strips the legacy native text-range
 * keys after moving them to the canonical position.
 */
internal fun Locator.normalizePersistedNativeLocations(publication: Publication): Locator {
    val requiresNativeMigration = publication.conformsTo(Publication.Profile.TEXT)
    val requiresEpubCfiConversion = !requiresNativeMigration && supportsEpubCfi(publication)
    if (!(requiresNativeMigration || requiresEpubCfiConversion)) return this

    val converted = if (requiresEpubCfiConversion) withCfiLocations() else this
    val normalizedLocations = converted.locations.normalizeLegacyNativeTextLocations()
    return if (normalizedLocations != converted.locations) {
        converted.copy(locations = normalizedLocations)
    } else {
        converted
    }
}

/**
 * An EPUB locator whose place is only an "epubcfi(...)" fragment gets it as packagePath/partialCfi
 * locations too (the form the native reader reads); others are returned as they are.
 */
private fun Locator.withCfiLocations(): Locator {
    // An existing partial CFI means no conversion is needed.
    if (locations.partialCfi != null) return this
    val cfi = locations.fragments.firstOrNull { it.startsWith("epubcfi(") } ?: return this
    val cfiLocations = com.solviria.reader.nativ.codec.otherLocationsForCfi(cfi)
    if (cfiLocations.isEmpty()) return this
    return copy(locations = locations.copy(otherLocations = locations.otherLocations + cfiLocations))
}
