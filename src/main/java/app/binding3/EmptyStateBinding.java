/*
 * Base binding with no view fields or variables; it only passes the component, root view and local
 * field count up to ViewDataBinding.
 */
package app.binding3;

import android.view.View;

public abstract class EmptyStateBinding extends androidx.databinding.ViewDataBinding {

    protected EmptyStateBinding(Object _bindingComponent, View _root, int _localFieldCount) {
        super(_bindingComponent, _root, _localFieldCount);
    }
}
