/*
 * Picks which saved reading progress a book opens at.
 */
package com.solviria.app.reader

enum class ProgressType {
    /**
     * 取progressList中percent大的那个
     */
    GREATER_PROGRESS,

    /**
     * 强制使用ttsPosition
     */
    FORCE_TTS
}
