/*
 * Abstract base binding that exposes one FragmentContainerView as a public final field; a subclass
 * finds the view and passes it in together with its local field count.
 */
package app.binding3;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.databinding.ViewDataBinding;
import androidx.fragment.app.FragmentContainerView;

public abstract class FragmentContainerBinding extends ViewDataBinding {

    @NonNull
    public final FragmentContainerView fragmentContainer;

    protected FragmentContainerBinding(Object _bindingComponent, View _root, int _localFieldCount
        , FragmentContainerView fragmentContainer
        ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.fragmentContainer = fragmentContainer;
    }
}
