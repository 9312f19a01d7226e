package com.solviria.app.reader.tts

import com.solviria.app.reader.page.note.enums.HighlightStyle
import org.readium.r2.shared.publication.Locator

/** Combines the two highlight locators and the highlight style into one value. */
internal fun combineUtteranceHighlight(
    firstLocator: Locator?,
    secondLocator: Locator?,
    style: HighlightStyle?,
): Triple<Locator?, Locator?, HighlightStyle?> = Triple(firstLocator, secondLocator, style)
