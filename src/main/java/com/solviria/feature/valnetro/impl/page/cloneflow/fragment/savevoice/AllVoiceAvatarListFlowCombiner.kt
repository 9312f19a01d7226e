package com.solviria.feature.valnetro.impl.page.cloneflow.fragment.savevoice

/**
 * 合并两个头像列表的组合器，返回拼接后的列表
 */
internal class AllVoiceAvatarListFlowCombiner {

    /**
     * 按顺序拼接两个 VoiceAvatarWithType 列表
     * @param avatarList 第一个列表
     * @param resourceAvatarList 第二个列表
     * @return 拼接后的列表，如果任一列表为 null 则返回 null
     */
    suspend operator fun invoke(
        avatarList: List<SaveCloneVoiceViewModel.VoiceAvatarWithType>?,
        resourceAvatarList: List<SaveCloneVoiceViewModel.VoiceAvatarWithType>?
    ): List<SaveCloneVoiceViewModel.VoiceAvatarWithType>? {
        // Null means a source is not ready yet, so no partial list is emitted; two empty lists
        // still give an empty list.
        return if (avatarList != null && resourceAvatarList != null) {
            // Order is kept: avatarList entries first, then resource entries, and duplicates are
            // not removed.
            avatarList + resourceAvatarList
        } else null
    }
}
