/*
 * Fixed, read-only set of four language tags, covering both Chinese scripts.
 */
package org.readium.r2.pdf.ocr.paddle

internal val supportedLanguages: Set<String> = setOf(
    "zh-Hans",
    "zh-Hant",
    "en",
    "ja",
)
