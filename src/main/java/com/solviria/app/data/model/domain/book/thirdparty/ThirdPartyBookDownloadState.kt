/*
 * Models a third-party book download as a closed set of states. Progress is reported as byte
 * counts rather than a single integer.
 */
package com.solviria.app.data.model.domain.book.thirdparty

sealed class ThirdPartyBookDownloadState {
    object Idle : ThirdPartyBookDownloadState()
    /**
     * No ratio is computed here, so a caller dividing downloadedBytes by totalBytes must handle
     * totalBytes of zero, e.g. 512 of 2048 gives 25%.
     */
    data class Downloading(val downloadedBytes: Long, val totalBytes: Long) : ThirdPartyBookDownloadState()
    data class DownloadSuccess(val filePath: String) : ThirdPartyBookDownloadState()
    data class DownloadFailed(val errorCode: Int, val errorMessage: String) : ThirdPartyBookDownloadState()
    object Canceled : ThirdPartyBookDownloadState()

    override fun toString(): String {
        /**
         * This when covers every subclass without an else branch, so a new state forces a new
         * branch.
         */
        return when (this) {
            is Idle -> "Idle"

            is Downloading -> {
                "Downloading(downloadedBytes=$downloadedBytes, totalBytes=$totalBytes)"
            }

            is DownloadSuccess -> {
                "DownloadSuccess(filePath='$filePath')"
            }

            is DownloadFailed -> {
                "DownloadFailed(errorCode=$errorCode, errorMessage='$errorMessage')"
            }

            is Canceled -> {
                "Canceled"
            }
        }
    }
}
