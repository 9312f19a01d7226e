package com.solviria.rn.bridge

import android.content.Context
import android.os.Build

/** 登录 / 绑定场景输入主题 */
object AuthThemeApplier {

  /**
   * 若 [scene] 为空或命中邮箱 / 手机号认证场景，且系统版本不低于 API 35，
   * 叠加 RNAuthInputThemeOverlay 样式。其他场景保留宿主 app 已设置的主题。
   */
  fun applyAuthInputTheme(context: Context, scene: String?) {
    // Below API 35 the host theme is never touched, whatever the scene.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) return
    val target = scene.orEmpty()
    // A null or empty scene counts as an auth scene, so callers that pass no scene still get the
    // overlay.
    val isAuthScene = target.isEmpty()
      || target == "account.emailAuth"
      || target == "account.phoneAuth"
    if (!isAuthScene) return
    // force = true lets the overlay's attributes replace ones the theme already sets.
    context.theme.applyStyle(R.style.RNAuthInputThemeOverlay, /* force = */ true)
  }
}
