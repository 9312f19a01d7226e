package titlebar

import com.solviria.app.core.uicommon.titlebar.actionbtn.TitleViewLayoutMode

/**
 * 标题栏配置类
 * 统一管理标题栏样式配置，提供默认值
 */
data class TitleBarConfig(
    /**
     * 标题栏高度
     * 默认值：60
     */
    val titleBarHeight: Int = 60,
    
    /**
     * 标题栏背景色
     * 默认值：白色
     */
    val titleBarBgColor: Int = android.R.color.white,
    
    /**
     * 标题栏左右内边距
     * 默认值：0
     */
    val titleBarPaddingLeftRight: Int = 0,

    /**
     * 标题布局模式
     * 默认值：TitleViewLayoutMode.CENTER
     */
    val titleViewLayoutMode: TitleViewLayoutMode = TitleViewLayoutMode.CENTER,
    
    // ==================== 通用样式配置 ====================
    
    /**
     * 标题文字颜色
     * 默认值：黑色
     */
    val titleColor: Int = android.R.color.black,
    
    /**
     * 标题文字大小（px）
     * 默认值：20px
     */
    val titleSizePx: Int = 20,
    
    /**
     * 文字或图标前后内边距
     * 默认值：0
     */
    val textOrIconPaddingStartEnd: Int = 0,
)
