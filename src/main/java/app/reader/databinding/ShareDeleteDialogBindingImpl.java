/*
 * Wires a dialog layout that declares no variables to the fields of ShareDeleteDialogBinding.
 * mapBindings collects the tree into eleven slots, and the private constructor casts them into the
 * parent's order with the MaxHeightLayout root as slot 0. The single dirty flag only schedules a
 * pass that sets no view values.
 */
package app.reader.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solviria.app.reader.R;

public class ShareDeleteDialogBindingImpl extends ShareDeleteDialogBinding  {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        // Ten ids fill slots 1 to 10 after the root's slot 0, which is why mapBindings is given
        // 11.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.content_root, 1);
        sViewsWithIds.put(R.id.tv_title, 2);
        sViewsWithIds.put(R.id.tv_desc, 3);
        sViewsWithIds.put(R.id.rv_share_books, 4);
        sViewsWithIds.put(R.id.ll_share_delete_skip, 5);
        sViewsWithIds.put(R.id.cb_skip, 6);
        sViewsWithIds.put(R.id.ivClickToShowTip, 7);
        sViewsWithIds.put(R.id.llButtons, 8);
        sViewsWithIds.put(R.id.btn_cancel, 9);
        sViewsWithIds.put(R.id.btn_delete, 10);
    }

    public ShareDeleteDialogBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, androidx.databinding.ViewDataBinding.mapBindings(bindingComponent, root, 11, sIncludes, sViewsWithIds));
    }
    private ShareDeleteDialogBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The order follows the parent's parameters: btn_cancel 9, btn_delete 10, cb_skip 6,
        // content_root 1, ivClickToShowTip 7, llButtons 8, ll_share_delete_skip 5, root 0,
        // rv_share_books 4, tv_desc 3, tv_title 2.
        super(bindingComponent, root, 0
            , (com.google.android.material.button.MaterialButton) bindings[9]
            , (com.google.android.material.button.MaterialButton) bindings[10]
            , (androidx.appcompat.widget.AppCompatCheckBox) bindings[6]
            , (android.widget.LinearLayout) bindings[1]
            , (androidx.appcompat.widget.AppCompatImageView) bindings[7]
            , (android.widget.LinearLayout) bindings[8]
            , (android.widget.LinearLayout) bindings[5]
            , (com.solviria.app.core.uicommon.widget.MaxHeightLayout) bindings[0]
            , (androidx.recyclerview.widget.RecyclerView) bindings[4]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[3]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[2]
            );
        // The root is the public maxHeightRoot field here, so no separate root field is kept;
        // clearing its tag drops the marker that mapBindings used to find it.
        this.maxHeightRoot.setTag(null);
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
            // True only between an invalidateAll and the next executeBindings, since no setter
            // raises the flag.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
            return variableSet;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            mDirtyFlags = 0;
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): null
        flag mapping end*/
}
