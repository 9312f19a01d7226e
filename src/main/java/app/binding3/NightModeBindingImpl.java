/*
 * Binds a night-mode settings layout to a NightModeViewModel. The layout has an automatic section
 * with a label and a follow-system Switch, and a manual section with a RadioGroup of light and
 * night buttons. mapBindings fills eight slots: slot 0 is the tagged root, and slots 1 to 7 are
 * views found through the id table. The constructor casts these in NightModeBinding's parameter
 * order. The view model is only stored, and executeBindings clears the dirty flag without binding
 * any values.
 */
package app.binding3;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import com.solviria.app.page.config.NightModeViewModel;

public class NightModeBindingImpl extends NightModeBinding {

    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new SparseIntArray();
        // Slots 1 to 3 hold the automatic-row ids, and slots 4 to 7 hold the manual-row ids.
        sViewsWithIds.put(com.solviria.app.R.id.ll_dark_mode_auto, 1);
        sViewsWithIds.put(com.solviria.app.R.id.dark_mode_auto, 2);
        sViewsWithIds.put(com.solviria.app.R.id.switchview_follow_system, 3);
        sViewsWithIds.put(com.solviria.app.R.id.ll_dark_mode_manual, 4);
        sViewsWithIds.put(com.solviria.app.R.id.rg_night_setting, 5);
        sViewsWithIds.put(com.solviria.app.R.id.rb_setting_light, 6);
        sViewsWithIds.put(com.solviria.app.R.id.rb_setting_night, 7);
    }
    private final LinearLayout root;

    public NightModeBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 8, sIncludes, sViewsWithIds));
    }
    private NightModeBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Arguments are in superclass parameter order, taking slots 2, 1, 4, 6, 7, 5 and 3, so any
        // change to the id table must be matched here.
        super(bindingComponent, root, 0
            , (TextView) bindings[2]
            , (LinearLayout) bindings[1]
            , (LinearLayout) bindings[4]
            , (RadioButton) bindings[6]
            , (RadioButton) bindings[7]
            , (RadioGroup) bindings[5]
            , (Switch) bindings[3]
            );
        // The root LinearLayout from slot 0 is kept privately; setRootTag below uses the
        // constructor parameter.
        this.root = (LinearLayout) bindings[0];
        this.root.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x2 is the full-rebind bit; it replaces whatever bits were set before.
                mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable)  {
        boolean variableSet = true;
        // Only id 42 is accepted; any other id returns false.
        if (42 == variableId) {
            setViewModel((NightModeViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setViewModel(NightModeViewModel ViewModel) {
        // Stores the model only; no dirty bit is set and no rebind is requested.
        this.mViewModel = ViewModel;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            mDirtyFlags = 0;
        }
    }
    // dirty flag
    private long mDirtyFlags = -1L;
}
