/*
 * Returns a ModelManagerRegistry.Registration that pairs the RegisteredModel class with a Provider
 * of RegisteredModelManager. The manager itself is not built here, and registrations of this type
 * are what SdkInternalSetFactory collects with setOf.
 */
package app.component.factory;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;
import com.google.firebase.inject.Provider;

import models.RegisteredModelManager;
import registry.ModelManagerRegistry;
import registry.RegisteredModel;

public final class SdkInternalRegistrarFactory implements ComponentFactory  {

    @Override
    public Object create(ComponentContainer componentContainer) {
        Provider<RegisteredModelManager> sdkInternalTransportFactoryProvider = componentContainer.getProvider(
                RegisteredModelManager.class);

        ModelManagerRegistry.Registration sdkInternalComponent =
                new ModelManagerRegistry.Registration(RegisteredModel.class, sdkInternalTransportFactoryProvider);
        return sdkInternalComponent;
    }
}
