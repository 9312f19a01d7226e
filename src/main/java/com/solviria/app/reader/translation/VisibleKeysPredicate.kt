/*
 * Delegates to the viewport's isVisible check for a single paragraph.
 */
package com.solviria.app.reader.translation

import app.translation.NativeTranslationViewport
import app.translation.TranslationParagraph

private fun isVisibleKey(viewport: NativeTranslationViewport, paragraph: TranslationParagraph)=
    viewport.isVisible(paragraph)
