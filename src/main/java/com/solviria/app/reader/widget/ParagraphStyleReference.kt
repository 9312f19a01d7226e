/*
 * Exposes setParagraphStyle as a function value bound to this view model instance.
 */
package com.solviria.app.reader.widget

import com.solviria.app.reader.page.uistate.TtsParagraphStyle

internal fun TtsDisplaySettingsViewModel.paragraphStyleReference(): (TtsParagraphStyle) -> Unit =
    this::setParagraphStyle
