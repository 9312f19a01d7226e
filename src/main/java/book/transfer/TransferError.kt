package book.transfer

/**
 * Error types of the transfer flow.
 */
sealed class TransferError() {

    /**
     * Upload failure exception.
     */
    data class UploadFailed(val error: Throwable) : TransferError()

    /**
     * Unknown failure exception.
     */
    data class Unknown(val error: Throwable) : TransferError()

    /**
     * Download failed exception.
     */
    data class DownloadFailed(val error: Throwable) : TransferError()

    /**
     * Conversion failed exception.
     */
    sealed class ConversionError(open val msg: String) : TransferError() {

        /**
         * Common failure exception.
         */
        data class CommonFailed(override val msg: String) : ConversionError(msg)

        /**
         * Forbid failure exception.
         */
        data class ForbidFailed(override val msg: String) : ConversionError(msg)

        /**
         * IllegalFailed failure exception.
         */
        data class IllegalFailed(override val msg: String) : ConversionError(msg)
    }

    /**
     * Conversion file type is unsupported exception.
     */
    data class UnSupportFileType(val msg: String) : TransferError()

    /**
     * Network unavailable exception.
     */
    object NetworkUnavailable : TransferError()

    /**
     * Conversion request error exception.
     */
    data class RequestConversionFailed(val msg: String) : TransferError()

    /**
     * No Seat exception.
     */
    object NoSeat : TransferError()

    /**
     * File too large exception.
     */
    object FileTooLarge : TransferError()

    /**
     * Converts error instance to human-readable string.
     */
    override fun toString(): String = when (this) {
        is NetworkUnavailable -> "NetworkUnavailable: No network connection"
        is UploadFailed -> "UploadFailed: ${error.message ?: "unknown error"}"
        is DownloadFailed -> "DownloadFailed: ${error.message ?: "unknown error"}"
        is Unknown -> "Unknown: ${error.message ?: "unknown"}"
        is RequestConversionFailed -> "RequestConversionFailed: $msg"
        is ConversionError.CommonFailed -> "ConversionFailed.Common: $msg"
        is ConversionError.ForbidFailed -> "ConversionFailed.Forbid: $msg"
        is ConversionError.IllegalFailed -> "ConversionFailed.IllegalFailed: $msg"
        is NoSeat -> "NoSeat: No seat"
        is UnSupportFileType -> "UnSupportFileType:$msg"
        is FileTooLarge -> "FileTooLarge: File exceeds limit"
    }
}
