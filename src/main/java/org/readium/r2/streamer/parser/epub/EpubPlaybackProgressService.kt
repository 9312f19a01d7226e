/*
 * Estimates listening time for an EPUB by treating each position from the publication's
 * PositionsService as a fixed 50 seconds at speed 1.0, scaled by playback speed. Played and
 * remaining time split that total by the locator's totalProgression. The companion's factory
 * builds the service from a services-builder context.
 */
package org.readium.r2.streamer.parser.epub

import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Manifest
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.publication.ServiceContainer
import org.readium.r2.shared.publication.services.PlaybackProgressService
import org.readium.r2.shared.publication.services.PositionsService
import org.readium.r2.shared.util.data.Container
import org.readium.r2.shared.util.resource.Resource

internal class EpubPlaybackProgressService(
    private val manifest: Manifest,
    private val container: Container<Resource>,
    private val services: ServiceContainer,
) : PlaybackProgressService {

    override suspend fun getPlayedMillis(speed: Double, currentLocator: Locator): Long {
        val totalDuration = getTotalDurationMillis(speed)
        // A missing totalProgression counts as 0, so played time is 0 and remaining time equals
        // the whole duration.
        val progression = currentLocator.locations.totalProgression ?: 0.0
        return (totalDuration * progression).toLong()
    }

    override suspend fun getRemainingMillis(speed: Double, currentLocator: Locator): Long {
        val totalDuration = getTotalDurationMillis(speed)
        val progression = currentLocator.locations.totalProgression ?: 0.0
        return (totalDuration * (1 - progression)).toLong()
    }

    override suspend fun getTotalDurationMillis(speed: Double): Long {
        val positionCount = services.findService(PositionsService::class)?.positions()?.size ?: 0
        // Int divided by Double stays fractional, so 120 positions at speed 2.0 give 120 × 25 ×
        // 1000 = 3,000,000 ms; without a PositionsService the count, and so the duration, is 0.
        return (positionCount * (SECONDS_PER_POSITION / speed) * 1000).toLong()
    }

    /**
     * Factory to instantiate an [EpubPlaybackProgressService] from a [Publication.ServicesBuilder.Context] object.
     */
    companion object {
        private const val SECONDS_PER_POSITION = 50

        val factory: (Publication.ServicesBuilder.Context) -> EpubPlaybackProgressService
            get() = { context ->
                EpubPlaybackProgressService(
                    manifest = context.manifest,
                    container = context.container,
                    services = context.services,
                )
            }
    }
}
