/*
 * Creates a fresh h_2 through its no-argument constructor on every call, using nothing from the
 * ComponentContainer it receives.
 */
package app.component.factory;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;
import com.google.mlkit.common.sdkinternal.h_2;

public final class SdkInternalClientFactory implements ComponentFactory {

    @Override
    public Object create(ComponentContainer componentContainer) {
        h_2 client =  new h_2();
        return client;
    }
}
