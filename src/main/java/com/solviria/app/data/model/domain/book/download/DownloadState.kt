package com.solviria.app.data.model.domain.book.download

/**
 * Download state of a book's converted file. stateCode is what BookEntity.download_state and
 * BookPref store, so the codes must stay stable.
 */
sealed class DownloadState(val stateCode: Int) {
    object Idle : DownloadState(0)

    object Progress : DownloadState(1)

    object Completed : DownloadState(2)

    object Failed : DownloadState(3)

    override fun toString(): String = this::class.simpleName + "(stateCode=$stateCode)"

    companion object {
        /** The state stored as [code]; an unknown code is Idle. */
        fun fromCode(code: Int): DownloadState = when (code) {
            Progress.stateCode -> Progress
            Completed.stateCode -> Completed
            Failed.stateCode -> Failed
            else -> Idle
        }
    }
}
