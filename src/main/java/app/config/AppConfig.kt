/*
 * Holds status bar, navigation bar and title bar configuration together.
 */
package app.config

import titlebar.TitleBarConfig

data class AppConfig(
    val statusBarConfig: StatusBarConfig,
    val navigationBarConfig: NavBarConfig,
    val titleBarConfig: TitleBarConfig
)
