/*
 * Maps a build-config string to a package type, where only CN reports isCn as true.
 */
package com.solviria.app.core.config

enum class BasePackageType(val buildConfigValue: String) {
    GOOGLE_PLAY("google_play"),
    OVERSEAS("overseas"),
    CN("cn"); // 仅 cn 为国内版

    val isCn: Boolean get() = this == CN

    companion object {
        fun fromBuildConfigValue(value: String): BasePackageType {
            // Unknown or differently cased values throw IllegalArgumentException instead of
            // falling back to a default.
            return entries.firstOrNull { it.buildConfigValue == value }
                ?: throw IllegalArgumentException("Unsupported base package type: $value")
        }
    }
}
