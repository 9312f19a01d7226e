/*
 * Subclasses hand the mapped button to the constructor, which keeps it in a final field, and they
 * assign mModel through their own setter.
 */
package valnetro.databinding;

import android.view.View;

import feature.valnetro.ui.ValneTroFlowChildViewModel;

/**
 * Base binding for a layout with one MaterialButton, backed by a ValneTroFlowChildViewModel.
 */
public abstract class AbstractSingleButtonBinding extends androidx.databinding.ViewDataBinding {
    public final com.google.android.material.button.MaterialButton button;
    /**
     * Null until that setter runs; this base class keeps no dirty flag of its own.
     */
    protected ValneTroFlowChildViewModel mModel;

    protected AbstractSingleButtonBinding(Object _bindingComponent, View _root, int _localFieldCount
        , com.google.android.material.button.MaterialButton button
    ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.button = button;
    }
}
