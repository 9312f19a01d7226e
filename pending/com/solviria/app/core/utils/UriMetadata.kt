package com.solviria.app.core.utils

import android.net.Uri

/**
 * fileName excludes the extension; size is -1 when unknown and md5 is "" when it could not be
 * computed.
 */
data class UriMetadata(
    val originalUri: Uri,
    val fileName: String, val extension: String, val mimeType: String, val size: Long, val md5: String
)
