/*
 * Decides whether a selection popup goes above or below the interaction bounds, then returns its
 * clamped top Y, truncated to Int, with showArrowUp true when it goes below.
 */
package com.solviria.app.reader.page.note

internal fun computePopupPlacement(
    contentTop: Float,
    contentBottom: Float,
    interactionTop: Float,
    interactionBottom: Float,
    popupHeight: Float,
    gap: Float,
): SelectionMenuVerticalPlacement {
    val safePopupHeight = popupHeight.coerceAtLeast(0f)
    val safeGap = gap.coerceAtLeast(0f)

    val availableTopSpace = interactionTop - safeGap - contentTop
    val availableBottomSpace = contentBottom - interactionBottom - safeGap

    // Above wins when it fits, then below if it fits; otherwise the larger side, with ties going
    // below.
    val showArrowUp =
        when {
            availableTopSpace >= safePopupHeight -> false
            availableBottomSpace >= safePopupHeight -> true
            else -> availableBottomSpace >= availableTopSpace
        }

    val rawPopupY =
        if (showArrowUp) {
            interactionBottom + safeGap
        } else {
            interactionTop - safeGap - safePopupHeight
        }

    // Example: content 0..100 and popup height 150 give a max of 0, so the popup pins to
    // contentTop.
    val maxPopupY = (contentBottom - safePopupHeight).coerceAtLeast(contentTop)
    val popupY = rawPopupY.coerceIn(contentTop, maxPopupY)
    return SelectionMenuVerticalPlacement(
        popupY = popupY.toInt(),
        showArrowUp = showArrowUp,
    )
}
