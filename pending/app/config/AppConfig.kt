package app.config

import titlebar.TitleBarConfig

/**
 * Groups the three bar configurations; every field is required.
 */
data class AppConfig(
    val statusBarConfig: ProgressScope,
    val navigationBarConfig: MultiRoleVoicePlanRepository,
    val titleBarConfig: TitleBarConfig
)
