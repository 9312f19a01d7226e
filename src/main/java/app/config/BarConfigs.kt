package app.config

import androidx.annotation.ColorRes

/**
 * Background colour of the status bar on pages that are not immersive (BaseActivity).
 */
data class StatusBarConfig(@ColorRes val colorRes: Int)

/**
 * Background colour of the navigation bar on pages that are not immersive (BaseActivity).
 */
data class NavBarConfig(@ColorRes val colorRes: Int)
