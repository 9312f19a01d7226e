/*
 * Models an APK download as a closed set of states: idle, progressing, succeeded with a file path,
 * failed with a code and message, or canceled.
 */
package com.solviria.app.data.model.domain.book.install

sealed class ApkDownloadState {
    object Idle : ApkDownloadState()

    data class Downloading(val progress: Int) : ApkDownloadState()

    data class DownloadSuccess(val filePath: String) : ApkDownloadState()

    data class DownloadFailed(val errorCode: Int, val errorMessage: String) : ApkDownloadState()

    object Canceled : ApkDownloadState()

    override fun toString(): String {
        /**
         * This when covers every sealed subclass and has no else branch, so adding a state fails
         * to compile until it gets a branch here.
         */
        return when (this) {
            is Idle -> "Idle"

            is Downloading -> {
                "Downloading(progress=$progress)"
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
