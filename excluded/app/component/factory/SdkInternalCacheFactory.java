/*
 * Builds a new b_2 by fetching the a_2 instance from the ComponentContainer and passing it to the
 * b_2 constructor, so a_2 must be resolvable in the same container.
 */
package app.component.factory;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;
import com.google.mlkit.common.sdkinternal.a_2;
import com.google.mlkit.common.sdkinternal.b_2;

public final class SdkInternalCacheFactory implements ComponentFactory {

    @Override
    public Object create(ComponentContainer componentContainer) {
        a_2 sdkInternal = componentContainer.get(a_2.class);
        return new b_2(sdkInternal);
    }
}
