/*
 * Passes the paragraph to the viewport's isVisible check and returns that result unchanged.
 */
package com.solviria.app.reader.translation

import app.translation.NativeTranslationViewport
import app.translation.TranslationParagraph

private fun materializeVisiblePredicate(viewport: NativeTranslationViewport, paragraph: TranslationParagraph)=
    viewport.isVisible(paragraph)
