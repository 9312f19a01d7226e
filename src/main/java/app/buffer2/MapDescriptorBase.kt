/*
 * Serial descriptor for a map whose entries are written as alternating key and value elements.
 * Even element indices resolve to the key descriptor and odd ones to the value descriptor, so any
 * non-negative index is accepted even though elementsCount reports 2. Element names are just the
 * decimal index, and getElementIndex parses them back. Equality and the hash rest on serialName
 * plus both element descriptors.
 */
package app.buffer2

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.SerialKind
import kotlinx.serialization.descriptors.StructureKind

/**
 * Describes a map as a serial MAP: two elements, "key" and "value", repeated per entry (see
 * LinkedHashMapDescriptor).
 */
@OptIn(ExperimentalSerializationApi::class)
abstract class MapDescriptorBase(
    override val serialName: String,
    private val keyDescriptor: SerialDescriptor,
    private val valueDescriptor: SerialDescriptor,
) : SerialDescriptor {
    override val kind: SerialKind get() = StructureKind.MAP
    override val elementsCount: Int get() = 2

    override fun getElementName(index: Int): String = index.toString()

    /**
     * A name that is not a decimal integer, such as "key", throws instead of mapping to an index.
     */
    override fun getElementIndex(name: String): Int =
        name.toIntOrNull() ?: throw IllegalArgumentException("$name is not a valid map index")

    override fun isElementOptional(index: Int): Boolean {
        require(index >= 0) { "Illegal index $index, $serialName expects only non-negative indices" }
        return false
    }

    override fun getElementAnnotations(index: Int): List<Annotation> {
        require(index >= 0) { "Illegal index $index, $serialName expects only non-negative indices" }
        return emptyList()
    }

    override fun getElementDescriptor(index: Int): SerialDescriptor {
        require(index >= 0) { "Illegal index $index, $serialName expects only non-negative indices" }
        // Index 4 is a key (4 % 2 == 0) and index 5 is its value, so the pairing repeats for every
        // entry.
        return if (index % 2 == 0) keyDescriptor else valueDescriptor
    }

    override fun equals(other: Any?): Boolean =
        other is MapDescriptorBase && serialName == other.serialName &&
            keyDescriptor == other.keyDescriptor && valueDescriptor == other.valueDescriptor

    /**
     * Folds the same three fields that equals compares, multiplied by 31, so equal descriptors
     * share a hash.
     */
    override fun hashCode(): Int = 31 * (31 * serialName.hashCode() + keyDescriptor.hashCode()) + valueDescriptor.hashCode()

    override fun toString(): String = "$serialName($keyDescriptor, $valueDescriptor)"
}
