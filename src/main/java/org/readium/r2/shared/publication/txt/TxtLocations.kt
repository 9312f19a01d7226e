package org.readium.r2.shared.publication.txt

import org.readium.r2.shared.publication.Locator

/**
 * The index of the chapter to which the locator's position applies.
 */
public val Locator.Locations.chapterIndex: Int?
    get() = (otherLocations["chapterIndex"] as? Number)?.toInt()

/**
 * The start offset in characters, after extraction.
 */
public val Locator.Locations.charOffsetInChapter: Int?
    get() = (otherLocations["charOffsetInChapter"] as? Number)?.toInt()

/**
 * The end offset in characters, after extraction.
 */
public val Locator.Locations.charEndOffsetInChapter: Int?
    get() = (otherLocations["charEndOffsetInChapter"] as? Number)?.toInt()

/**
 * true if this locator is from isFirstVisibleElementLocator
 */
public val Locator.Locations.isFirstVisibleElementLocator: Boolean
    get() = otherLocations["isFirstVisibleElementLocator"] as? Boolean ?: false
