/*
 * Builds display copies of a WebBookSourceUiState: one showing only the source's origin, one
 * filled from a fetched preview. Both set previewReady and return new copies rather than mutating
 * the receiver.
 */
package com.solviria.app.page.book.detail.web

import app.raldevan.RaldeVanSourcePreview
import app.image.source.TextSpec
import app.webbook.detail.WebBookSourceUiState
import java.net.URI

internal fun WebBookSourceUiState.resolveBaseUrl(): WebBookSourceUiState {
    val uri = runCatching { URI(detailUrl) }.getOrNull()
    val baseUrl = uri
        ?.takeIf { !it.scheme.isNullOrBlank() && !it.host.isNullOrBlank() }
        ?.run {
            StringBuilder()
                .append(scheme)
                .append("://")
                .append(host)
                .apply {
                    if (port >= 0) {
                        append(":$port")
                    }
                }
                .toString()
        }
        ?: rawSourceName
    return copy(
        title = TextSpec.FromString(text = ""),
        introduction = TextSpec.FromString(text = ""),
        sourceName = TextSpec.FromString(text = baseUrl),
        showPreviewContent = false,
        showIntroduction = false,
        sourceIconUrls = emptyList(),
        previewReady = true,
    )
}

internal fun WebBookSourceUiState.applyPreview(
    preview: RaldeVanSourcePreview,
): WebBookSourceUiState {
    val title = preview.title
        ?.takeIf { it.isNotBlank() }
        ?: rawTitle
    val introduction = preview.description
        ?.takeIf { it.isNotBlank() }
        ?: rawDescription
    val sourceName = preview.siteName
        ?.takeIf { it.isNotBlank() }
        ?: runCatching { URI(preview.resolvedUrl).host }
            .getOrNull()
            ?.removePrefix("www.")
            ?.takeIf { it.isNotBlank() }
        ?: rawSourceName
    // Raw fields keep the chosen values, which later calls use as their fallbacks.
    return copy(
        title = TextSpec.FromString(text = title),
        showIntroduction = introduction.isNotBlank(),
        introduction = TextSpec.FromString(text = introduction),
        sourceName = TextSpec.FromString(text = sourceName),
        rawTitle = title,
        rawDescription = introduction,
        rawSourceName = sourceName,
        sourceIconUrls = preview.iconUrls,
        previewReady = true,
    )
}
