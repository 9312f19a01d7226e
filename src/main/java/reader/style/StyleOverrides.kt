package reader.style

import com.solviria.reader.nativ.css.override.Theme

/**
 * Theme-aware 样式覆盖的统一解析入口。
 */
interface StyleOverrides {

    /**
     * 解析指定主题下的样式覆盖。
     */
    fun resolve(theme: Theme): ThemeColorTokens

    /**
     * 获取所有已注册的 CssDefaultRule。
     */
    fun getRules(): List<CssDefaultRule>

    /**
     * 获取所有已注册的 ParagraphStyleClampSpec。
     */
    fun getFontFaces(): List<ParagraphStyleClampSpec>
}
