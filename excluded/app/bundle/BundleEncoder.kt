package app.bundle

import android.os.Bundle
import androidx.core.os.bundleOf
import bundles.BundleHelper
import kotlinx.serialization.SerializationStrategy

/**
 * Encodes [value] into a new [Bundle] with [serializer], using the given [configuration].
 *
 * Backed by [BundleWriter], which writes the value into the bundle.
 */
fun <T : Any> encodeToBundle(
    serializer: SerializationStrategy<T>,
    value: T,
    configuration: BundleConfig,
): Bundle {
    // The map is always empty, so the bundle starts with no entries and only BundleWriter fills
    // it.
    val pairs = emptyMap<String, Any?>().map { (key, entryValue) -> key to entryValue }.toTypedArray()
    val bundle = bundleOf(*pairs)
    // The bundle must be prepared before BundleWriter writes into it.
    BundleHelper.prepare(bundle)
    BundleWriter(bundle, configuration).encodeSerializableValue(serializer, value)
    return bundle
}
