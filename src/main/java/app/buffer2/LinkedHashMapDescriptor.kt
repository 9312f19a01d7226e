package app.buffer2

import kotlinx.serialization.descriptors.SerialDescriptor as ElementDescriptor

/**
 * Map descriptor under the fixed name kotlin.collections.LinkedHashMap, with the given key and
 * value descriptors.
 */
class LinkedHashMapDescriptor(keyDesc: ElementDescriptor, valueDesc: ElementDescriptor) :
        MapDescriptorBase("kotlin.collections.LinkedHashMap", keyDesc, valueDesc)
