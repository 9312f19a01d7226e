/*
 * Binds a layout whose root is itself the AppCompatTextView. sViewsWithIds is null and mapBindings
 * gets a count of 1, so slot 0 holds the root, which becomes the textView field, and there is no
 * separate root field. State is limited to mDirtyFlags under the instance lock, pending from
 * construction until executeBindings resets it.
 */
package app.binding4;

import android.util.SparseIntArray;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.ViewDataBinding;

public class TextViewBindingImpl extends TextViewBinding  {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = null;
    }

    public TextViewBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 1, sIncludes, sViewsWithIds));
    }
    private TextViewBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (AppCompatTextView) bindings[0]
            );
        // Clears the tag through the base field, since the root and textView are the same object.
        this.textView.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
            mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Reads under the lock so that a value written by invalidateAll or executeBindings on
            // another thread is seen.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable)  {
        return true;
    }


    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }
    @Override
    protected void executeBindings() {
        synchronized(this) {
            // Clears the pending flag; hasPendingBindings() returns false until invalidateAll() is called again.
            mDirtyFlags = 0;
        }
    }
    // non-zero while a rebind is pending
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
