/*
 * Firebase component factory whose create ignores the container it is given and returns a new a_2
 * on every call.
 */
package languageid;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;
import com.google.mlkit.nl.languageid.bundled.internal.a_2;

public final class LanguageIdComponentFactory implements ComponentFactory {
    @Override
    public final Object create(ComponentContainer componentContainer) {
        return new a_2();
    }
}
