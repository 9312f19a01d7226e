/*
 * Binds a layout that is just a root FrameLayout and carries a MediaFilePickViewModel variable.
 * With no ids to map, mapBindings fills a one-slot array with the root, whose tag is cleared
 * before the root is tagged with this binding. setVariable accepts only BR.pickViewModel and
 * stores it through setPickModel, and executeBindings just clears the dirty flags.
 */
package valnetro.databinding;

import android.view.View;

import com.solviria.feature.valnetro.impl.BR;

public class PickFrameBinding extends AbstractPickBinding {

    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;

    /**
     * Null because no view is looked up by id.
     */
    private static final android.util.SparseIntArray sViewsWithIds = null;

    private final android.widget.FrameLayout mboundView0;

    public PickFrameBinding(androidx.databinding.DataBindingComponent bindingComponent, View root) {
        // A count of 1 covers only slot 0, the root.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 1, sIncludes, sViewsWithIds));
    }

    private PickFrameBinding(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
        );
        this.mboundView0 = (android.widget.FrameLayout) bindings[0];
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
        if (BR.pickViewModel == variableId) {
            setPickModel((com.solviria.feature.valnetro.impl.page.cloneflow.fragment.mediafile.pick.MediaFilePickViewModel) variable);
        }
        else {
            variableSet = false;
        }
        return variableSet;
    }

    /**
     * Stores the model only; it sets no dirty bit and requests no rebind.
     */
    public void setPickModel(com.solviria.feature.valnetro.impl.page.cloneflow.fragment.mediafile.pick.MediaFilePickViewModel PickModel) {
        this.mModel = PickModel;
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
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
