package profile.ui

import app.image.source.TextSpec
import app.ui.binding.ImageResData

/**
 * 个人页面数据
 * @param showId 是否展示用户ID
 * @param showInviteCodeEntry 是否展示邀请码入口
 * @param inviteCodeUrl 邀请码入口 Url
 */
data class ProfileUiState(
    val avatarData: ImageResData,
    val username: TextSpec,
    val showLoginBtn: Boolean,
    val showId: Boolean,
    val showSettingItem: Boolean,
    val webVersionUrl: TextSpec,
    val userId: TextSpec? = null,
    val showAppUpgradeHint: Boolean,
    val versionName: String?,
    val feedbackUnreadCount: Int = 0,
    val showInviteCodeEntry: Boolean = false,
    val inviteCodeUrl: String? = null,
)
