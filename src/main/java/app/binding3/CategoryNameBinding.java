/*
 * Binds the category item layout but writes nothing to its views. The state passed to
 * setCategoryViewModel is only stored, and executeBindings just clears the dirty flags. Slot 0,
 * the root, is found by tag, while slot 1, the name text view, is matched through the id table.
 */
package app.binding3;

import android.view.View;

import androidx.annotation.Nullable;

import com.solviria.app.R;

public class CategoryNameBinding extends CategoryItemBinding {

    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.id_tv_cate_name, 1);
    }
    private long mDirtyFlags = -1L;
    public CategoryNameBinding(androidx.databinding.DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 2, sIncludes, sViewsWithIds));
    }
    private CategoryNameBinding(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (android.widget.RelativeLayout) bindings[0]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[1]
            );
        this.cateRoot.setTag(null);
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
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // 7 is this layout's category variable id; other ids return false.
        if (7 == variableId) {
            setCategoryViewModel((com.solviria.app.page.category.BookCategoryInfoUiState) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setCategoryViewModel(@Nullable com.solviria.app.page.category.BookCategoryInfoUiState CategoryViewModel) {
        // Sets no dirty bit and requests no rebind, so a new state changes no view.
        this.mCategoryViewModel = CategoryViewModel;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        // Clears whatever bits were set, including the 0x2 from invalidateAll, so
        // hasPendingBindings turns false after one pass.
        synchronized(this) {
            mDirtyFlags = 0;
        }
    }
}
