/*
 * Resolves g_2 from the container and returns a new ModelFileHelper built on it, the same
 * dependency SdkInternalTransportFactory hands to RegisteredModelManager.
 */
package app.component.factory;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;
import com.google.mlkit.common.sdkinternal.g_2;

import model.storage.ModelFileHelper;

public final class VersionedComponentFactory implements ComponentFactory {

    @Override
    public Object create(ComponentContainer componentContainer) {
        g_2 persistenceClient = componentContainer.get(g_2.class);
        ModelFileHelper modelFileHelper = new ModelFileHelper(persistenceClient);
        return modelFileHelper;
    }
}
