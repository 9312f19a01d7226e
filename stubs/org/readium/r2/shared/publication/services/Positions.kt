// Stand-in for the Readium toolkit (not served by any registry): written from this project's callers; the positions list of a publication and locating a total progression in it.
package org.readium.r2.shared.publication.services

import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Publication

/** Gives the publication's positions, grouped by reading-order resource. */
public interface PositionsService : Publication.Service {
    public suspend fun positionsByReadingOrder(): List<List<Locator>>
    public suspend fun positions(): List<Locator> = positionsByReadingOrder().flatten()
}

/** Positions grouped by reading-order resource; empty when the publication has no positions service. */
public suspend fun Publication.positionsByReadingOrder(): List<List<Locator>> =
    findService(PositionsService::class)?.positionsByReadingOrder() ?: emptyList()

/** All positions in reading order; empty when the publication has no positions service. */
public suspend fun Publication.positions(): List<Locator> =
    findService(PositionsService::class)?.positions() ?: emptyList()

/** Locates a place from a locator or a progression (a [LocatorService] overrides the default lookup). */
public interface LocatorService : Publication.Service {
    public suspend fun locate(locator: Locator): Locator? = null
    public suspend fun locateProgression(totalProgression: Double): Locator? = null
}

/**
 * The position at [totalProgression] (0..1): the last position whose total progression is not past it,
 * with the resource progression interpolated up to the next position of the same resource.
 */
public suspend fun Publication.locateProgression(totalProgression: Double): Locator? {
    findService(LocatorService::class)?.locateProgression(totalProgression)?.let { return it }
    if (totalProgression !in 0.0..1.0) return null
    val positions = positions()
    if (positions.isEmpty()) return null
    val index = positions.indexOfLast { (it.locations.totalProgression ?: 0.0) <= totalProgression }.coerceAtLeast(0)
    val position = positions[index]
    val next = positions.getOrNull(index + 1)
    val start = position.locations.totalProgression ?: return position
    val end = next?.locations?.totalProgression ?: 1.0
    val startInResource = position.locations.progression ?: 0.0
    val endInResource = next?.takeIf { it.href == position.href }?.locations?.progression ?: 1.0
    val progression = if (end > start) startInResource + (totalProgression - start) / (end - start) * (endInResource - startInResource) else startInResource
    return position.copyWithLocations(progression = progression.coerceIn(0.0, 1.0), totalProgression = totalProgression)
}
