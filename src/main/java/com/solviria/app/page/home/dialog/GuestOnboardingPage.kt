package com.solviria.app.page.home.dialog

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

/**
 * 访客引导页数据。
 * `imageRes` 指向示意图，`eyebrowRes`/`titleRes`/`descriptionRes` 为说明文案。
 */
data class GuestOnboardingPage(
    @DrawableRes val imageRes: Int,
    @StringRes val eyebrowRes: Int,
    @StringRes val titleRes: Int,
    @StringRes val descriptionRes: Int,
)
