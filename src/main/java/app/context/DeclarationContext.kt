/*
 * Implicit context receiver for a callable declaration: the receiver type and the ReceiverValue
 * named conversationDao go to AbstractReceiverValue, containerName serves as the custom label, and
 * getDeclaration exposes the callable descriptor.
 */
package app.context

import kotlin.reflect.jvm.internal.impl.descriptors.CallableDescriptor
import kotlin.reflect.jvm.internal.impl.name.Name
import kotlin.reflect.jvm.internal.impl.types.KotlinType
import kotlin.reflect.jvm.internal.impl.resolve.scopes.receivers.AbstractReceiverValue
import kotlin.reflect.jvm.internal.impl.resolve.scopes.receivers.ImplicitContextReceiver
import kotlin.reflect.jvm.internal.impl.resolve.scopes.receivers.ReceiverValue

class DeclarationContext(
    private val declarationDescriptor: CallableDescriptor,
    receiverType: KotlinType,
    private val containerName: Name?, conversationDao: ReceiverValue?
) : AbstractReceiverValue(receiverType, conversationDao), ImplicitContextReceiver {

    /**
     * Null when no containerName was given.
     */
    override fun getCustomLabelName(): Name? {
        return containerName
    }

    fun getDeclaration(): CallableDescriptor {
        return declarationDescriptor
    }

    override fun toString(): String {
        // Renders only the declaration, leaving out the receiver type.
        return "Cxt { ${getDeclaration()} }"
    }

}
