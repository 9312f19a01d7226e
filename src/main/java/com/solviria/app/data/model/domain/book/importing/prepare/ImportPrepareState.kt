package com.solviria.app.data.model.domain.book.importing.prepare

/**
 * 导入预处理状态
 *
 * 表示书籍导入预处理流程中各个阶段的状态。使用 sealed class 确保所有状态都被处理，
 * 提供类型安全和完整性检查。
 *
 * ### 示例用法
 *
 * ```kotlin
 * when (state) {
 *     ImportPrepareState.Idle -> println("等待开始")
 *     ImportPrepareState.Preparing -> println("准备中")
 *     ImportPrepareState.AlreadyImported -> println("文件已导入")
 *     ImportPrepareState.Complete -> println("准备完成")
 *     is ImportPrepareState.Failure -> println("错误: ${state.t}")
 * }
 * ```
 */
sealed class ImportPrepareState(private val stateCode: Int) {

    /**
     * 空闲状态
     *
     * 初始状态，表示尚未开始任何预处理操作。
     */
    object Idle : ImportPrepareState(0)

    /**
     * 正在准备
     */
    object Preparing : ImportPrepareState(1)

    /**
     * 已导入
     *
     * 表示该文件已经被导入过。
     */
    object AlreadyImported : ImportPrepareState(2)

    /**
     * 准备完成
     */
    object Complete : ImportPrepareState(3)

    /**
     * 失败状态
     *
     * @property t 失败原因
     */
    data class Failure(val t: Throwable) : ImportPrepareState(4)

    /**
     * 返回类名和状态码，例如 "Idle(stateCode=0)"
     */
    override fun toString(): String {
        /**
         * Failure is a data class, so its generated toString replaces this one and prints its
         * throwable rather than the code. stateCode is private and read only here, so it affects
         * logging text alone and plays no part in equality or `when` checks.
         */
        return "${this::class.simpleName}(stateCode=${stateCode})"
    }

    companion object {
        private const val TAG = "ImportPrepareState"
    }
}
