package org.readium.navigator.media.tts

/**
 * Provides methods to control the volume of a player.
 */
public interface VolumeController {

    /**
     * Sets the volume multiplier for this player.
     */
    public fun setVolume(volumeMultiplier: Float)
}
