/*
 * Shared, fixed list of error codes to be filtered out.
 */
package app.foreground

/**
 * 需要过滤的错误码
 */
class IgnoredErrorCodes {
    companion object {
        val ignoredCodes = listOf(
            40005,
            40002,
        )
    }
}
