/*
 * Holds the immutable display state of a profile settings screen: only avatar and username are
 * required, and every other field defaults to a hidden flag, empty text or no click handler.
 */
package settings.profile

import android.content.Context
import app.image.source.TextSpec
import app.ui.binding.ImageResData

/**
 * Being a data class, a changed state is made with copy; the two click handlers are nullable, so
 * callers must check them before invoking with a Context.
 */
data class SettingProfileUiState(
    val avatarData: ImageResData,
    val username: TextSpec,
    val showEmailPwdLayout: Boolean = false,
    val emailText: TextSpec = TextSpec.FromString(""),
    val showEmailRightArrow: Boolean = false,
    val showPwdItem: Boolean = false,
    val pwdValue: TextSpec = TextSpec.FromString(""),
    val onClickEmailItem: ((Context) -> Unit)? = null,
    val onClickPwdItem: ((Context) -> Unit)? = null,
    val showPhone: Boolean = false,
    val showWechat: Boolean= false,
    val showGoogle: Boolean = false,
    val phoneText: TextSpec = TextSpec.FromString(""),
    val wechatText: TextSpec = TextSpec.FromString(""),
    val googleText: TextSpec = TextSpec.FromString(""),
)
