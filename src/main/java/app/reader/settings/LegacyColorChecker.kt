package app.reader.settings

/**
 * 判断 legacy 颜色是否生效且与所选预设颜色不一致：
 * - true:  legacyActive 为 true，且 legacyColor 为空或不等于 selectedPresetColor
 * - false: 其余情况
 */
object LegacyColorChecker {

    /**
     * legacyColor == null counts as overridden whenever legacyActive is true.
     */
    fun isLegacyColorOverridden(
        legacyActive: Boolean,
        legacyColor: Int?,
        selectedPresetColor: Int,
    ): Boolean = legacyActive && (legacyColor == null || legacyColor != selectedPresetColor)

}
