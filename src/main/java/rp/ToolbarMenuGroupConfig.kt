/*
 * Pairs a group id with whether that group allows only one selection.
 */
package rp

data class ToolbarMenuGroupConfig(
    val groupId: String,
    val singleSelection: Boolean,
) {
    override fun toString(): String =
        "StackHeaderToolbarMenuGroupConfig(groupId=$groupId, singleSelection=$singleSelection)"
}
