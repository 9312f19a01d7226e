/*
 * Ordered stages of a book upload, each with a numeric stepCode and a readable toString.
 */
package com.solviria.app.data.repository.book.handler.importing

sealed class UploadStep(
    val stepCode: Int
) {
    object Idle:UploadStep(0)
    /**
     * Shares code 0 with Idle, so stepCode alone cannot tell these two apart.
     */
    object Waiting:UploadStep(0)
    object Metadata:UploadStep(1)
    object Init:UploadStep(2)
    object Uploading:UploadStep(3)
    object Commit:UploadStep(4)
    object BindFile:UploadStep(5)

    override fun toString(): String {
        return when (this) {
            Idle -> "Idle"
            Waiting -> "Waiting"
            Metadata -> "Metadata"
            Init -> "Init"
            Uploading -> "Uploading"
            Commit -> "Commit"
            BindFile -> "BindFile"
        }
    }
}
