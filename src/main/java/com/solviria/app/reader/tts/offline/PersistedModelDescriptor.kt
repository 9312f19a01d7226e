/*
 * Holds a model package descriptor's fields in a form that can be saved, and converts to and from
 * the SDK's ModelPackageDescriptor field by field. validatePersistedFields checks the saved
 * fields, and matchesInstalledModel compares them with an installed model.
 */
package com.solviria.app.reader.tts.offline

import androidx.annotation.Keep
import offlinetts.models.InstalledModel
import offlinetts.models.ModelPackageDescriptor

@Keep
internal data class PersistedModelDescriptor(
    val modelId: String,
    val profile: String,
    val version: String,
    val packageName: String,
    val url: String,
    val sha256: String,
    val size: Long,
) {
    fun matchesInstalledModel(info: InstalledModel?): Boolean {
        // A null installed model never matches, and only id and version are compared; profile,
        // package, url, hash and size are ignored.
        return info != null && info.modelId == modelId && info.version == version
    }

    fun toSdkDescriptor(): ModelPackageDescriptor {
        return ModelPackageDescriptor(
            modelId = modelId,
            profile = profile,
            version = version,
            packageName = packageName,
            url = url,
            sha256 = sha256,
            size = size,
        )
    }

    fun validatePersistedFields() {
        require(modelId.isNotBlank() && profile.isNotBlank() && version.isNotBlank() && packageName.isNotBlank() && url.isNotBlank()) {
            "Invalid saved offline model descriptor"
        }
        // The hash must be exactly 64 hex characters in either case, and the size must be above
        // zero, so a size of 0 fails.
        require(Regex("[0-9a-fA-F]{64}").matches(sha256) && size > 0L) { "Invalid saved offline model descriptor" }
    }

    companion object {
        fun create(descriptor: ModelPackageDescriptor): PersistedModelDescriptor {
            return PersistedModelDescriptor(
                modelId = descriptor.modelId,
                profile = descriptor.profile,
                version = descriptor.version,
                packageName = descriptor.packageName,
                url = descriptor.url,
                sha256 = descriptor.sha256,
                size = descriptor.size,
            )
        }
    }
}
