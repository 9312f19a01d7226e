/*
 * Progress states: idle, loading with an integer progress, completed or cancelled.
 */
package rag

sealed class RagProgress {


    object Idle : RagProgress()

    /**
     * 正在执行
     */
    data class Loading(val progress: Int) : RagProgress()


    object Completed : RagProgress()

    object Cancelled : RagProgress()
}
