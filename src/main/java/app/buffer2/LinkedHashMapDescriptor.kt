/*
 * Map serial descriptor named kotlin.collections.LinkedHashMap, built from the given key and value
 * descriptors.
 */
package app.buffer2

import kotlinx.serialization.descriptors.SerialDescriptor

class LinkedHashMapDescriptor(keyDesc: SerialDescriptor, valueDesc: SerialDescriptor) :
        MapDescriptorBase("kotlin.collections.LinkedHashMap", keyDesc, valueDesc)
