package com.solviria.app.core.component

import android.content.Context

/**
 * Web导入管理器接口定义
 * 提供跨模块的网络导入能力，支持书籍和字体导入
 */
interface WebImportService {

    /**
     * 启动WebImport服务
     * @param context Android上下文，用于启动服务
     * @param importType 导入类型，指定要导入的资源类型
     */
    fun startImport(context: Context, importType: ImportType)

    /**
     * 导入类型枚举
     */
    enum class ImportType {
        // Passed to startImport to choose whether books or fonts are imported.
        BOOK,   // 书籍导入
        FONT    // 字体导入
    }
}
