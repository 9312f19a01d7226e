package app.context

import kotlin.reflect.jvm.internal.impl.descriptors.a_2
import names.Name
import types.KotlinType

class DeclarationContext(
    private val declarationDescriptor: a_2,
    receiverType: KotlinType,
    private val containerName: Name?, conversationDao: ConversationDao?
) : ContextBase(receiverType, conversationDao), LinkResolver {

    /**
     * Returns the name given at construction, which may be null.
     */
    override fun getContainerDescriptor(): Name? {
        return containerName
    }

    fun getDeclaration(): a_2 {
        return declarationDescriptor
    }

    /**
     * Shows only the declaration, not the receiver type or container.
     */
    override fun toString(): String {
        return "Cxt { ${getDeclaration()} }"
    }

}
