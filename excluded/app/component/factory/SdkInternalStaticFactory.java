/*
 * Returns the result of the static a_2.a() and ignores the container it is given.
 */
package app.component.factory;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;
import com.google.mlkit.common.sdkinternal.a_2;

public final class SdkInternalStaticFactory implements ComponentFactory {

    @Override
    public Object create(ComponentContainer componentContainer) {
        return a_2.a();
    }
}
