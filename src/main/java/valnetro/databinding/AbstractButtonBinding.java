/*
 * Holds the button and the ValneTroResultPresenter slot for a one-button layout. A subclass passes
 * the button it mapped into the constructor and fills mModel through its own setter.
 */
package valnetro.databinding;

import android.view.View;

import feature.valnetro.ValneTroResultPresenter;

/**
 * Base binding for a single MaterialButton layout that keeps a ValneTroResultPresenter.
 */
public abstract class AbstractButtonBinding extends androidx.databinding.ViewDataBinding {
    public final com.google.android.material.button.MaterialButton button;
    /**
     * Protected so the subclass setter can assign it; null until that setter runs.
     */
    protected ValneTroResultPresenter mModel;

    protected AbstractButtonBinding(Object _bindingComponent, View _root, int _localFieldCount
        , com.google.android.material.button.MaterialButton button
    ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.button = button;
    }
}
