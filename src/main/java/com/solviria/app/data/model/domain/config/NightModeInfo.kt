/*
 * Defines three integer codes, 0 to 2, for the night mode setting.
 */
package com.solviria.app.data.model.domain.config

/**
 * 夜间模式
 */
class NightModeInfo {
    companion object {
        const val MODE_NIGHT_FOLLOW_SYSTEM = 0;
        const val MODE_NIGHT_NO = 1;
        const val NIGHT_MODE_YES = 2;
    }
}
