/*
 * Picks which utterance to highlight during playback, keeping the last highlight unless playback
 * has stopped.
 */
package com.solviria.app.reader.tts

import org.readium.r2.shared.publication.Locator
import app.playback.state.PlaybackState

/**
 * 解析播放高亮：优先当前语句，其次起始语句。
 *
 * <p>两者都为空时，停止状态返回 null，否则保留上一次高亮。</p>
 */
internal fun resolveUtteranceHighlight(
    lastHighlight: Locator?,
    result: Triple<Locator?, Locator?, PlaybackState>,
): Locator? {
    // The triple's first element is the start locator and the second is the current one.
    val (startUtteranceLocator, utteranceLocator, playbackState) = result
    if (utteranceLocator != null) return utteranceLocator
    if (startUtteranceLocator != null) return startUtteranceLocator
    return if (playbackState == PlaybackState.Stopped) null else lastHighlight
}
