/*
 * Describes how a book item is drawn in each load state: the cover opacity, the title and author
 * text colours, and which single status icon (loading, success or error), if any, is shown. Each
 * style is a fixed singleton, so the UI picks one per item instead of setting these values one by
 * one.
 */
package com.solviria.app.page.home.uistate

import app.image.source.ColorSpec
import com.solviria.app.core.R

sealed class BookItemStyle(
    val coverAlpha: Float,
    val titleTextColor: ColorSpec,
    val authorTextColor: ColorSpec,
    val showLoadingIcon: Boolean,
    val showSuccessIcon: Boolean,
    val showErrorIcon: Boolean,
) {
    object SuccessStyle : BookItemStyle(
        coverAlpha = 1f,
        titleTextColor = ColorSpec.text1,
        authorTextColor = ColorSpec.text2,
        showLoadingIcon = false,
        showSuccessIcon = true,
        showErrorIcon = false,
    )

    object ErrorStyle : BookItemStyle(
        coverAlpha = 1f,
        titleTextColor = ColorSpec.text1,
        authorTextColor = ColorSpec.text2,
        showLoadingIcon = false,
        showSuccessIcon = false,
        showErrorIcon = true,
    )

    /**
     * Only this style fades the cover to 0.7 and greys both text lines with the same colour
     * resource, so an item that is still loading looks inactive next to the others.
     */
    object LoadingStyle : BookItemStyle(
        coverAlpha = 0.7f,
        titleTextColor = ColorSpec.FromResource(R.color.core_color_B7B8C2),
        authorTextColor = ColorSpec.FromResource(R.color.core_color_B7B8C2),
        showLoadingIcon = true,
        showSuccessIcon = false,
        showErrorIcon = false,
    )

    /**
     * Same look as the success and error styles, but with every status icon hidden.
     */
    object DefaultStyle : BookItemStyle(
        coverAlpha = 1f,
        titleTextColor = ColorSpec.text1,
        authorTextColor = ColorSpec.text2,
        showLoadingIcon = false,
        showSuccessIcon = false,
        showErrorIcon = false,
    )
}
