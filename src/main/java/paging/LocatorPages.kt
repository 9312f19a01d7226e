package paging

import org.readium.r2.shared.publication.Locator

/** The 0-based page index of a page-based (PDF) locator: its 1-based position minus one; null without a position. */
object LocatorPages {
    fun pageIndex(locator: Locator): Int? = locator.locations.position?.minus(1)
}

/** The 1-based page of page-based (PDF) locations: their position; null without one. */
object LocationsPages {
    fun pageIndex(locations: Locator.Locations): Int? = locations.position
}
