/*
 * Hands out AudioPlayer instances, each call building a new MediaPlayerImpl.
 */
package com.solviria.feature.valnetro.impl.data.player

object PlayerFactory {
    fun create(): AudioPlayer = MediaPlayerImpl()
}
