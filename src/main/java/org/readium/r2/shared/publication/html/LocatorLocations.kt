package org.readium.r2.shared.publication.html

import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.util.cfi.CFIUtil

/** CSS selector of the HTML element the locator points to. */
val Locator.Locations.cssSelector: String?
    get() = otherLocations["cssSelector"] as? String

/** EPUB CFI path of the spine item (the part before "!"). */
val Locator.Locations.packagePath: String?
    get() = otherLocations["packagePath"] as? String

/** EPUB CFI path inside the spine item's document (the part after "!"). */
val Locator.Locations.partialCfi: String?
    get() = otherLocations["partialCfi"] as? String

/**
 * The whole "epubcfi(...)" of the locator: built from [packagePath] and [partialCfi] when both are
 * there, else the first fragment that is an EPUB CFI; null without either.
 */
val Locator.Locations.fullCfi: String?
    get() {
        val packagePath = packagePath
        val partialCfi = partialCfi
        if (!packagePath.isNullOrBlank() && !partialCfi.isNullOrBlank()) {
            return CFIUtil.buildCfi(packagePath, partialCfi)
        }
        return fragments.firstOrNull { it.startsWith("epubcfi(") }
    }
