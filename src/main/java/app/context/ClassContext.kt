/*
 * Implicit context receiver tied to a class descriptor: the receiver type and the ReceiverValue
 * given as conversationDao go straight to AbstractReceiverValue, and containerName serves as its
 * custom label.
 */
package app.context

import kotlin.reflect.jvm.internal.impl.descriptors.ClassDescriptor
import kotlin.reflect.jvm.internal.impl.name.Name
import kotlin.reflect.jvm.internal.impl.types.KotlinType
import kotlin.reflect.jvm.internal.impl.resolve.scopes.receivers.AbstractReceiverValue
import kotlin.reflect.jvm.internal.impl.resolve.scopes.receivers.ImplicitContextReceiver
import kotlin.reflect.jvm.internal.impl.resolve.scopes.receivers.ReceiverValue

class ClassContext(
    private val classDescriptor: ClassDescriptor,
    receiverType: KotlinType,
    private val containerName: Name?, conversationDao: ReceiverValue?
) : AbstractReceiverValue(receiverType, conversationDao), ImplicitContextReceiver {

    override fun getCustomLabelName(): Name? {
        return containerName
    }

    override fun toString(): String {
        // Renders as the receiver type followed by the class descriptor.
        return "${getType()}: Ctx { $classDescriptor }"
    }
}
