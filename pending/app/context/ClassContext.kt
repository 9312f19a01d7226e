package app.context

import kotlin.reflect.jvm.internal.impl.descriptors.ClassDescriptor
import names.Name
import types.KotlinType

class ClassContext(
    private val classDescriptor: ClassDescriptor,
    receiverType: KotlinType,
    private val containerName: Name?, conversationDao: ConversationDao?
) : ContextBase(receiverType, conversationDao), LinkResolver {

    /**
     * Returns the name given at construction, which may be null.
     */
    override fun getContainerDescriptor(): Name? {
        return containerName
    }

    /**
     * The type comes first, then the class descriptor.
     */
    override fun toString(): String {
        return "${getType()}: Ctx { $classDescriptor }"
    }
}
