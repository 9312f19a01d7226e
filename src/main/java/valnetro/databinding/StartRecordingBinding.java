/*
 * Binds a root LinearLayout holding one start-recording button and keeps a
 * ValneTroFlowChildViewModel in the base's mModel. Construction maps the button id to slot 1,
 * clears the root tag, tags the root with this binding and marks it dirty with 0x2. setVariable
 * accepts only BR.voiceSelectItem, and executeBindings writes nothing to the views and only resets
 * the flags.
 */
package valnetro.databinding;

import android.view.View;

import com.solviria.feature.valnetro.impl.BR;
import com.solviria.feature.valnetro.impl.R;
import feature.valnetro.ui.ValneTroFlowChildViewModel;

public class StartRecordingBinding extends AbstractSingleButtonBinding {

    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;

    private static final android.util.SparseIntArray sViewsWithIds = new android.util.SparseIntArray();

    static {
        sViewsWithIds.put(R.id.startRecordingBtn, 1);
    }

    private final android.widget.LinearLayout mboundView0;

    public StartRecordingBinding(androidx.databinding.DataBindingComponent bindingComponent, View root) {
        // Two slots: the root at 0 and the button at 1.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 2, sIncludes, sViewsWithIds));
    }

    private StartRecordingBinding(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
                , (com.google.android.material.button.MaterialButton) bindings[1]
        );
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            return mDirtyFlags != 0;
        }
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        boolean variableSet = true;
        // The voiceSelectItem variable actually carries a ValneTroFlowChildViewModel. Passing
        // another type throws ClassCastException.
        if (BR.voiceSelectItem == variableId) {
            setVoiceSelectItem((ValneTroFlowChildViewModel) variable);
        }
        else {
            // Other ids return false and leave mModel unchanged.
            variableSet = false;
        }
        return variableSet;
    }

    public void setVoiceSelectItem(ValneTroFlowChildViewModel VoiceSelectItem) {
        // Assigns mModel without touching mDirtyFlags or requesting a rebind.
        this.mModel = VoiceSelectItem;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            // Clearing every bit here is what makes hasPendingBindings return false after the
            // first pass.
            mDirtyFlags = 0;
        }
    }

    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
