/*
 * Concrete binding for the reader loading layout: it maps a 7-slot view array, passes slots 1 to 6
 * to BaseReaderPageBinding, and keeps the FrameLayout root itself. It accepts one variable, model,
 * which setVariable routes to setModel. The binding evaluates no expressions, so executeBindings
 * only clears the dirty flags that invalidateAll sets.
 */
package app.reader.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.ViewDataBinding;

import com.solviria.app.reader.BR;
import com.solviria.app.reader.R;

public class ReaderLoadingBinding extends BaseReaderPageBinding {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    static {
        sViewsWithIds.put(R.id.activity_container, 1);
        sViewsWithIds.put(R.id.loading_layout, 2);
        sViewsWithIds.put(R.id.animation_view, 3);
        sViewsWithIds.put(R.id.btn_cancel, 4);
        sViewsWithIds.put(R.id.book_cover_2, 5);
        sViewsWithIds.put(R.id.book_cover_iv, 6);
    }
    // views
    private final android.widget.FrameLayout rootLayout;

    private long mDirtyFlags = -1L;

    public ReaderLoadingBinding(androidx.databinding.DataBindingComponent bindingComponent, View root) {
        // Slot 0 is the root, and slots 1 to 6 come from the id table above.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 7, sIncludes, sViewsWithIds));
    }
    private ReaderLoadingBinding(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The casts follow the base constructor's parameter order, not slot order: slot 1
        // (activity_container) comes first and slot 2 (loading_layout) comes last.
        super(bindingComponent, root, 0
            , (android.widget.FrameLayout) bindings[1]
            , (com.airbnb.lottie.LottieAnimationView) bindings[3]
            , (android.view.View) bindings[5]
            , (androidx.appcompat.widget.AppCompatImageView) bindings[6]
            , (com.google.android.material.button.MaterialButton) bindings[4]
            , (android.widget.LinearLayout) bindings[2]
            );
        this.rootLayout = (android.widget.FrameLayout) bindings[0];
        this.rootLayout.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Uses 0x2 as the invalidate-all bit; the pass below clears all bits whichever are
                // set.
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
        // BR.model is the only id handled; any other id returns false and its value is ignored.
        if (BR.model == variableId) {
            setModel((com.solviria.app.reader.page.ReaderViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setModel(com.solviria.app.reader.page.ReaderViewModel Model) {
        // Only stores the model in the inherited mViewModel field; it sets no dirty bit and
        // requests no rebind.
        this.mViewModel = Model;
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
}
