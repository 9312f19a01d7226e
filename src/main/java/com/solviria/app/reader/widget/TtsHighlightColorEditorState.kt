/*
 * Holds the hue and tone picked in the highlight color editor.
 */
package com.solviria.app.reader.widget

data class TtsHighlightColorEditorState(
    val hue: Float,
    val tone: Float
) {
    companion object
}
