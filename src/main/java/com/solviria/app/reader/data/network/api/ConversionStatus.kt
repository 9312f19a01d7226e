package com.solviria.app.reader.data.network.api

/**
 * 转换状态响应。
 *
 * epubStatus 为原始整数；通过 [epubConversionStatus] 拿到枚举。
 *
 * `status` / `current` / `total` / `updatedAt` 为可选的进度字段，默认为 null。
 */
data class ConversionStatus(
    val epubStatus: Int,
    val epubUrl: String?,
    val coverUrl: String? = null,
    val status: String? = null,
    val current: Int? = null,
    val total: Int? = null,
    val updatedAt: Long? = null,
) {
    /**
     * Recomputed on every read. An unrecognised epubStatus yields Unknown, while the raw integer
     * stays available.
     */
    val epubConversionStatus: EpubConversionStatus get() = EpubConversionStatus.fromCode(epubStatus)
}
