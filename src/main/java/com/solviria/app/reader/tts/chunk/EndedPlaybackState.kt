/*
 * Singleton ended state for the Readium media navigator.
 */
package com.solviria.app.reader.tts.chunk

import org.readium.navigator.media.common.MediaNavigator

/**
 * 播放已结束。
 */
object EndedPlaybackState : MediaNavigator.State.Ended {
    /**
     * Equal to any EndedPlaybackState; the fixed hash below stays consistent with that.
     */
    override fun equals(other: Any?): Boolean = this === other || other is EndedPlaybackState

    override fun hashCode(): Int = -1848148628

    override fun toString(): String = "Ended"
}
