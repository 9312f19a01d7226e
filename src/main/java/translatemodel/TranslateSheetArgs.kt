package translatemodel

import android.os.Bundle

/** What the translation sheet is opened for: the selected text and the sentence around it. */
data class TranslateSheetArgs(
    val selectionText: String?,
    val noteSentence: String?,
    val contentLanguageCode: String?,
    /** Where selectionText starts in noteSentence, when known. */
    val wordStartIndex: Int?,
) {
    /** The props the RN translation scene gets; unknown values are left out. */
    val sceneParams: Bundle
        get() = Bundle().apply {
            selectionText?.let { putString("selectionText", it) }
            noteSentence?.let { putString("noteSentence", it) }
            contentLanguageCode?.let { putString("contentLanguageCode", it) }
            wordStartIndex?.let { putInt("wordStartIndex", it) }
        }
}
