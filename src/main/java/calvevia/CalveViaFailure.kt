/*
 * Describes a failed CalveVia operation as an error type plus an optional code, message and
 * throwable, and builds one from a core Result.
 */
package calvevia

import com.solviria.app.core.model.Result
import com.solviria.app.reader.tts.multirole.CalveViaErrorType

data class CalveViaFailure(
    val errorType: CalveViaErrorType = CalveViaErrorType.Unknown,
    val code: Int? = null,
    val message: String? = null,
    val throwable: Throwable? = null
) {
    companion object {
        /**
         * Failed keeps the error code and message, Error keeps the exception and its message, and
         * EmptyData keeps msg, all tagged with fallbackType; a null Result or any other variant
         * returns null, meaning no failure.
         */
        fun fromResult(
            result: Result<*>?,
            fallbackType: CalveViaErrorType
        ): CalveViaFailure? = when (result) {
            is Result.Failed -> CalveViaFailure(
                errorType = fallbackType,
                code = result.errorCode,
                message = result.errorMsg
            )

            is Result.Error -> CalveViaFailure(
                errorType = fallbackType,
                message = result.exception.message,
                throwable = result.exception
            )

            is Result.EmptyData -> CalveViaFailure(
                errorType = fallbackType,
                message = result.msg
            )

            else -> null
        }
    }
}
