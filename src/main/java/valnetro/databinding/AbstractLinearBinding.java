/*
 * Base for a binding with one plain view and two LinearLayouts and no model. The constructor
 * stores the views the subclass mapped, and these fields cannot be reassigned afterwards.
 */
package valnetro.databinding;

import android.view.View;

public abstract class AbstractLinearBinding extends androidx.databinding.ViewDataBinding {
    public final android.view.View view;
    public final android.widget.LinearLayout leftLayout;
    public final android.widget.LinearLayout rightLayout;

    protected AbstractLinearBinding(Object _bindingComponent, View _root, int _localFieldCount
        , android.view.View view
        , android.widget.LinearLayout leftLayout
        , android.widget.LinearLayout rightLayout
    ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.view = view;
        this.leftLayout = leftLayout;
        this.rightLayout = rightLayout;
    }
}
