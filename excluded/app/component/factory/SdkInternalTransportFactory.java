/*
 * Resolves g_2 from the container and returns a new RegisteredModelManager built on it;
 * RegisteredModelManager is the type whose Provider SdkInternalRegistrarFactory requests.
 */
package app.component.factory;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;
import com.google.mlkit.common.sdkinternal.g_2;

import models.RegisteredModelManager;

public final class SdkInternalTransportFactory implements ComponentFactory {

    @Override
    public Object create(ComponentContainer componentContainer) {
        g_2 persistenceClient  = componentContainer.get(g_2.class);
        RegisteredModelManager sdkInternalTransportFactory = new RegisteredModelManager(persistenceClient);
        return sdkInternalTransportFactory;
    }
}
