/*
 * Two boolean guards, each true only when loop playback bounds exist together with either a
 * detached reader or an existing session.
 */
package com.solviria.app.reader.tts.chunk

/**
 * 条件：
 * - 阅读器已脱离；
 * - 存在环播边界。
 */
fun isDetachedWithLoopBounds(isReaderDetached: Boolean, hasLoopPlaybackBounds: Boolean): Boolean {
    return isReaderDetached && hasLoopPlaybackBounds
}

/**
 * 条件：
 * - 已有会话（[isExistingSession] 为 true）；
 * - 环播边界仍存在。
 */
fun isExistingSessionWithLoopBounds(isExistingSession: Boolean, hasLoopPlaybackBounds: Boolean): Boolean {
    return isExistingSession && hasLoopPlaybackBounds
}
