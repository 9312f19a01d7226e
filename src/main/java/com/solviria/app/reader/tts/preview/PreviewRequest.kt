package com.solviria.app.reader.tts.preview

import com.solviria.app.reader.data.multirole.model.MultiRolePreviewScript

/**
 * PreviewRequest declares what the caller wants to preview
 */
sealed interface PreviewRequest {
    /**
     * Url previews play an audio file from the given address
     */
    data class Url(
        val url: String,
    ) : PreviewRequest

    /**
     * SSML previews are synthesized from multi-role preview scripts
     */
    data class Ssml(
        val previewScripts: List<MultiRolePreviewScript>,
        val language: String,
        val modelNumber: String,
        val timeoutMs: Long = 8_000L,
    ) : PreviewRequest
}
