package com.solviria.reader.nativ.css.table

import com.solviria.reader.nativ.css.override.Theme

/**
 * `list-style: url(image)` 在 [Theme.LIGHT]、可載入、≤ 32 px 且 contrast pass 才保留圖；否則降為
 * text marker（依既有 [ListMarkerRenderer] 對映）。
 */
object ListStyleImageDecision {

    /**
     * Checks run in order and any failure wins, so an unloadable image downgrades without its size
     * or contrast ever being looked at.
     */
    enum class Decision {

        /** 全部條件通過：保留 image marker（renderer 由 caller 處理 image load）。 */
        KEEP_IMAGE,

        /** 任一條件不通過：降為 text marker（透過 [ListMarkerRenderer]）。 */
        DOWNGRADE_TO_TEXT_MARKER,
    }

    /** 依 image 可載入性、主題、尺寸與對比決定是否保留 image marker。 */
    fun decide(
        imageWidthPx: Int,
        imageHeightPx: Int,
        imageLoadable: Boolean,
        contrastPass: Boolean,
        theme: Theme,
    ): Decision {
        if (!imageLoadable) return Decision.DOWNGRADE_TO_TEXT_MARKER
        if (theme != Theme.LIGHT) return Decision.DOWNGRADE_TO_TEXT_MARKER
        // The 32 px limit is inclusive and checked on each side independently, so 32x32 keeps the
        // image while 33x10 downgrades.
        if (imageWidthPx > 32 || imageHeightPx > 32) return Decision.DOWNGRADE_TO_TEXT_MARKER
        if (!contrastPass) return Decision.DOWNGRADE_TO_TEXT_MARKER
        return Decision.KEEP_IMAGE
    }
}
