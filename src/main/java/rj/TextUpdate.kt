package rj

import com.solviria.app.page.search.normal.fragment.result.ai.uistate.AddType

/**
 * A text change that either replaces or appends, tagged with an AddType that defaults to REPLACE
 * or APPEND but can be overridden.
 */
sealed class TextUpdate(private val addType: AddType) {
    data class Replace(private val addType: AddType = AddType.REPLACE, val text: String) :
        TextUpdate(addType)

    data class Append(private val addType: AddType = AddType.APPEND, val text: String) :
        TextUpdate(addType)
}
