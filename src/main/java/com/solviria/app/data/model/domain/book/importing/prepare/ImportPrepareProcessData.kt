package com.solviria.app.data.model.domain.book.importing.prepare

import android.net.Uri

/**
 * 导入预处理流程数据
 *
 * 该类封装了导入预处理过程中的所有状态数据，包括：
 * - 输入的文件 URI
 * - 当前的预处理状态
 * - 预处理结果数据
 *
 * @property uri 文件 URI。使用可空类型：可以为 null
 * @property importPrepareState 导入预处理状态，默认为 Idle（空闲状态）。使用可变属性（var）：可以修改
 * @property importPrepareResultData 导入预处理结果数据，默认为空的 ImportPrepareResultData 对象。使用可变属性（var）：可以修改
 */
data class ImportPrepareProcessData(
    /**
     * 文件 URI
     */
    val uri: Uri? = null,

    /**
     * 导入预处理状态
     *
     * 表示当前预处理流程的阶段。
     */
    var importPrepareState: ImportPrepareState = ImportPrepareState.Idle,

    /**
     * 导入预处理结果数据
     *
     * 初始为空对象（所有字段为默认值）。
     */
    var importPrepareResultData: ImportPrepareResultData = ImportPrepareResultData()
)
