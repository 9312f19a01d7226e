/*
 * Describes one remote font: download URL, size, MD5 checksum, sample image, languages, and group
 * names keyed by string.
 */
package com.solviria.app.reader.data.model.network

data class FontConfigItem(
    val id: Int,
    val name: String,
    val size: Long,
    val url: String,
    val platform: String,
    val sequence: Int,
    val language: List<String>,
    val md5: String,
    val sampleImage: String,
    val groupName: Map<String, String>
)
