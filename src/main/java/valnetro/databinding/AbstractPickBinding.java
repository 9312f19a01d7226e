/*
 * Base for a binding that exposes no views and holds only a MediaFilePickViewModel. The subclass
 * setter fills it, and it stays null until then.
 */
package valnetro.databinding;

import android.view.View;

import com.solviria.feature.valnetro.impl.page.cloneflow.fragment.mediafile.pick.MediaFilePickViewModel;

public abstract class AbstractPickBinding extends androidx.databinding.ViewDataBinding {
    protected MediaFilePickViewModel mModel;

    protected AbstractPickBinding(Object _bindingComponent, View _root, int _localFieldCount
    ) {
        super(_bindingComponent, _root, _localFieldCount);
    }
}
