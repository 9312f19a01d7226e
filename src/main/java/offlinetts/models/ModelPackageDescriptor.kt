/*
 * Describes one model package release: its identity, file name, source URL, SHA-256 digest and
 * size.
 */
package offlinetts.models

internal data class ModelPackageDescriptor(
    val modelId: String,
    val profile: String,
    val version: String,
    val packageName: String,
    val url: String,
    val sha256: String,
    val size: Long,
)
