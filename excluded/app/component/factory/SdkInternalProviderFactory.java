/*
 * Takes a Provider for h_2 from the container instead of an instance and wraps it in a new d_2, so
 * no h_2 is resolved while this factory runs.
 */
package app.component.factory;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;
import com.google.firebase.inject.Provider;
import com.google.mlkit.common.sdkinternal.d_2;
import com.google.mlkit.common.sdkinternal.h_2;

public final class SdkInternalProviderFactory implements ComponentFactory {

    @Override
    public Object create(ComponentContainer componentContainer) {
        Provider<h_2> sdkInternalClientProvider = componentContainer.getProvider(h_2.class);
        return new d_2(sdkInternalClientProvider);
    }
}
