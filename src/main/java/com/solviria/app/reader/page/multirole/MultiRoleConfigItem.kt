/*
 * Sealed list-item model with two kinds: a voice group holding title and optional description
 * resource ids, its roles and more-roles expansion flags, and a plain voice name.
 */
package com.solviria.app.reader.page.multirole

/**
 * 音色列表项，用于描述音色分组或音色名称。
 */
internal sealed class MultiRoleConfigItem {
    data class VoiceGroup(
        val id: String,
        val titleRes: Int,
        val descRes: Int?,
        val roles: List<MultiRoleConfigRoleUiState>,
        val showMoreRoles: Boolean,
        val moreRolesExpanded: Boolean,
    ) : MultiRoleConfigItem()

    data class VoiceName(
        val name: String,
    ) : MultiRoleConfigItem()
}
