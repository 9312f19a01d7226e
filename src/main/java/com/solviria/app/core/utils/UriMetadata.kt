package com.solviria.app.core.utils

import android.net.Uri

/**
 * URI 元数据的统一数据类
 *
 * fileName excludes the extension; size is -1 when unknown and md5 is "" when it could not be
 * computed.
 */
data class UriMetadata(
    /** 原始 URI */
    val originalUri: Uri = Uri.EMPTY,
    /** 文件名称 */
    val fileName: String = "",
    /** 文件扩展名 */
    val extension: String = "",
    /** MIME 类型 */
    val mimeType: String = "",
    /** 文件大小 */
    val size: Long = 0L,
    /** 文件 MD5 */
    val md5: String = "",
)
