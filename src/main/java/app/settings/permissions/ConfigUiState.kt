/*
 * Holds two permission flags for the settings screen, both false by default.
 */
package app.settings.permissions

data class ConfigUiState(
    val isNotificationGranted: Boolean = false,
    val isBatteryOptimized: Boolean = false
)
