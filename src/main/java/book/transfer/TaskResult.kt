/*
 * Represents a task outcome as success data, a failure throwable, or a progress percent.
 */
package book.transfer

/**
 * 任务结果封装
 */
sealed class TaskResult<out T> {
    data class Success<T>(val data: T) : TaskResult<T>()
    /**
     * Using Nothing with the covariant out T lets Failure and Progress stand for any TaskResult
     * type.
     */
    data class Failure(val error: Throwable) : TaskResult<Nothing>()
    data class Progress(val percent: Int) : TaskResult<Nothing>()
}
