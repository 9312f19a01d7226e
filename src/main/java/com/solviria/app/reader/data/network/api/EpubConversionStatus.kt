package com.solviria.app.reader.data.network.api

/**
 * EPUB 转换状态。
 *
 * code 为服务端返回的整数值；`Unknown` 作为未知 code 的兜底值。
 */
enum class EpubConversionStatus(val code: Int) {
    NotStarted(0),
    Converting(1),
    Success(2),
    RetryableFailure(3),
    NonRetryableFailure(4),
    TxtContentIllegal(40),
    /** 未知 code 归类为此。 */
    Unknown(Int.MIN_VALUE);

    companion object {
        /**
         * Any unlisted code, e.g. 5 or 41, maps to Unknown. Unknown's own code matches only when
         * the server sends Int.MIN_VALUE.
         */
        fun fromCode(code: Int): EpubConversionStatus {
            return entries.firstOrNull { it.code == code } ?: Unknown
        }
    }
}
