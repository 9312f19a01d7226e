/*
 * Singleton ready state for the Readium media navigator.
 */
package com.solviria.app.reader.tts.chunk

import org.readium.navigator.media.common.MediaNavigator

/**
 * 播放已就绪。
 */
object ReadyPlaybackState : MediaNavigator.State.Ready {
    /**
     * Equal to any ReadyPlaybackState; the fixed hash below stays consistent with that.
     */
    override fun equals(other: Any?): Boolean = this === other || other is ReadyPlaybackState

    override fun hashCode(): Int = -1836413867

    override fun toString(): String = "Ready"
}
