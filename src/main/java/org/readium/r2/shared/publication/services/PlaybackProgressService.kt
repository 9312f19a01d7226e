package org.readium.r2.shared.publication.services

import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Publication

/**
 * Read-aloud timeline of a publication: how long playback at [speed] (1.0 = normal) takes in
 * total, up to [currentLocator], and from it to the end. Each format's parser installs its own.
 */
interface PlaybackProgressService : Publication.Service {
    suspend fun getPlayedMillis(speed: Double, currentLocator: Locator): Long

    suspend fun getRemainingMillis(speed: Double, currentLocator: Locator): Long

    suspend fun getTotalDurationMillis(speed: Double): Long
}
