/*
 * Pairs a Readium Locator target with whether the jump should animate.
 */
package com.solviria.app.reader.page.uistate

import org.readium.r2.shared.publication.Locator

data class JumpLocatorUiState(
    val locator: Locator,
    val animated: Boolean,
)
