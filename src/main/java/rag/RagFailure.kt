/*
 * Failure kinds, each printed by a final toString as its kind name followed by a message.
 */
package rag

sealed class RagFailure {
    final override fun toString(): String {
        // The when expression must cover the sealed hierarchy, so a new subclass will not compile
        // until it gets a branch here.
        return when (this) {
            is UploadFailed -> "UploadFailed: ${error.message ?: "unknown error"}"
            is RequestFailed -> "RequestFailed: $msg"
            is BuildFailed.CommonFailed -> "BuildFailed.Common: $msg"
            is BuildFailed.ForbidFailed -> "BuildFailed.Forbid: $msg"
            is Unknown -> "Unknown: $msg"
        }
    }

    data class UploadFailed(val error: Throwable) : RagFailure()

    data class RequestFailed(val msg: String): RagFailure()
    /**
     * The parent keeps msg private, so toString reads the public msg that each subclass declares.
     */
    sealed class BuildFailed(private val msg: String): RagFailure() {
        data class CommonFailed(val msg: String): BuildFailed(msg)
        data class ForbidFailed(val msg: String): BuildFailed(msg)
    }
    data class Unknown(val msg: String): RagFailure()
}
