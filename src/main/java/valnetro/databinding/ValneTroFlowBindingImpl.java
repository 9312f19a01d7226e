/*
 * Binds a flow screen layout that has one variable, a ValneTroFlowViewModel, but no expressions
 * that read it. Seven views go to ValneTroFlowBinding: six from the id map in slots 1 to 6 and the
 * root FrameLayout from slot 0. setViewModel only stores the model in the base's viewModel field,
 * and executeBindings only clears the dirty flag, so no view here is updated from the model.
 */
package valnetro.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentContainerView;

import com.solviria.feature.valnetro.impl.BR;
import com.solviria.feature.valnetro.impl.R;
import com.solviria.feature.valnetro.impl.page.cloneflow.ValneTroFlowViewModel;
import com.solviria.feature.valnetro.impl.widget.StepProgressBar;

public class ValneTroFlowBindingImpl extends ValneTroFlowBinding {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new SparseIntArray();
        // Slots 1 to 6 are mapped, so mapBindings is asked for 7, with slot 0 as the root.
        sViewsWithIds.put(R.id.contentLayout, 1);
        sViewsWithIds.put(R.id.titleBarLayout, 2);
        sViewsWithIds.put(R.id.closePageBtn, 3);
        sViewsWithIds.put(R.id.centerContainer, 4);
        sViewsWithIds.put(R.id.stepProgressBar, 5);
        sViewsWithIds.put(R.id.fragmentContainerView, 6);
    }

    /**
     * Starts at -1, but the constructor's invalidateAll replaces it with 0x2.
     */
    private long mDirtyFlags = -1;

    public ValneTroFlowBindingImpl(@NonNull androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 7, sIncludes, sViewsWithIds));
    }
    private ValneTroFlowBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The casts must line up with ValneTroFlowBinding's parameter order, which is not the slot
        // order: slot 4 comes first and slot 0 fifth.
        super(bindingComponent, root, 0
            , (FrameLayout) bindings[4]
            , (FrameLayout) bindings[3]
            , (LinearLayout) bindings[1]
            , (FragmentContainerView) bindings[6]
            , (FrameLayout) bindings[0]
            , (StepProgressBar) bindings[5]
            , (ConstraintLayout) bindings[2]
        );
        this.loadingLayout.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
            // executeBindings reads no bit, so this value only keeps hasPendingBindings true until
            // the pass runs.
            mDirtyFlags = 0b10L;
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
    public boolean setVariable(int variableId, @Nullable Object variable) {
        boolean variableSet = true;
        // Only BR.m is accepted and cast to ValneTroFlowViewModel; any other id returns false.
        if (BR.m == variableId) {
            setViewModel((ValneTroFlowViewModel) variable);
        }
        else {
            variableSet = false;
        }
        return variableSet;
    }

    /**
     * Only stores the model; it sets no dirty bit and requests no rebind.
     */
    public void setViewModel(@Nullable ValneTroFlowViewModel ViewModel) {
        this.viewModel = ViewModel;
    }

    /**
     * The local field count is 0, so no observable is registered to report changes.
     */
    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    /**
     * The layout has no expressions, so a pass only resets the dirty flag.
     */
    @Override
    protected void executeBindings() {
        synchronized(this) {
            mDirtyFlags = 0;
        }
    }
}
