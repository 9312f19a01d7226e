/*
 * Gathers every ModelManagerRegistry.Registration in the container as a set via setOf, such as the
 * one SdkInternalRegistrarFactory builds, and returns a ModelManagerRegistry made from that set.
 */
package app.component.factory;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;

import java.util.Set;

import registry.ModelManagerRegistry;

public final class SdkInternalSetFactory implements ComponentFactory {

    @Override
    public Object create(ComponentContainer componentContainer) {
        Set<ModelManagerRegistry.Registration> sdkInternalRegistrars =
                componentContainer.setOf(ModelManagerRegistry.Registration.class);
        return new ModelManagerRegistry(sdkInternalRegistrars);
    }
}
