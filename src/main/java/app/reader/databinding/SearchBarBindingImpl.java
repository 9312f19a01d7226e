/*
 * Concrete search bar binding built from an inflated view tree. The public constructor has
 * mapBindings fill a 17-slot array, with slot 0 for the root and slots 1 to 16 from the id map.
 * The private constructor casts each slot to its field type and passes them to SearchBarBinding in
 * field order. It then clears the root's tag, registers itself on the root and marks itself dirty.
 * With no variables or observed fields, the later bind only resets the dirty flag.
 */
package app.reader.databinding;

import android.view.View;

public class SearchBarBindingImpl extends SearchBarBinding {

    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final android.util.SparseIntArray sViewsWithIds = new android.util.SparseIntArray();
    static {
        // After the jump bar, the ids come in threes: row, icon, label. For example,
        // search_pre_progress, iv_search_pre_progress and tv_search_pre_progress take slots 2, 3
        // and 4.
        sViewsWithIds.put(com.solviria.app.reader.R.id.search_jump_bar, 1);
        sViewsWithIds.put(com.solviria.app.reader.R.id.search_pre_progress, 2);
        sViewsWithIds.put(com.solviria.app.reader.R.id.iv_search_pre_progress, 3);
        sViewsWithIds.put(com.solviria.app.reader.R.id.tv_search_pre_progress, 4);
        sViewsWithIds.put(com.solviria.app.reader.R.id.search_continue, 5);
        sViewsWithIds.put(com.solviria.app.reader.R.id.iv_search_continue, 6);
        sViewsWithIds.put(com.solviria.app.reader.R.id.tv_search_continue, 7);
        sViewsWithIds.put(com.solviria.app.reader.R.id.search_pre_result, 8);
        sViewsWithIds.put(com.solviria.app.reader.R.id.iv_search_pre_result, 9);
        sViewsWithIds.put(com.solviria.app.reader.R.id.tv_search_pre_result, 10);
        sViewsWithIds.put(com.solviria.app.reader.R.id.search_next_result, 11);
        sViewsWithIds.put(com.solviria.app.reader.R.id.iv_search_next_result, 12);
        sViewsWithIds.put(com.solviria.app.reader.R.id.tv_search_next_result, 13);
        sViewsWithIds.put(com.solviria.app.reader.R.id.search_stay_here, 14);
        sViewsWithIds.put(com.solviria.app.reader.R.id.iv_search_stay_here, 15);
        sViewsWithIds.put(com.solviria.app.reader.R.id.tv_search_stay_here, 16);
    }

    public SearchBarBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root) {
        // 17 is one slot for the root plus the sixteen mapped ids; the size must cover the highest
        // slot, 16.
        this(bindingComponent, root, androidx.databinding.ViewDataBinding.mapBindings(bindingComponent, root, 17, sIncludes, sViewsWithIds));
    }
    private SearchBarBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Arguments follow SearchBarBinding's parameter order, not slot order. Slot 6
        // (iv_search_continue) comes first because ivSearchContinue is the first parameter, and
        // slot 0, the root, is passed as searchBottomContainer.
        super(bindingComponent, root, 0
            , (androidx.appcompat.widget.AppCompatImageView) bindings[6]
            , (androidx.appcompat.widget.AppCompatImageView) bindings[12]
            , (androidx.appcompat.widget.AppCompatImageView) bindings[3]
            , (androidx.appcompat.widget.AppCompatImageView) bindings[9]
            , (androidx.appcompat.widget.AppCompatImageView) bindings[15]
            , (com.solviria.app.reader.widget.ReaderBottomContainer) bindings[0]
            , (android.widget.LinearLayout) bindings[5]
            , (android.widget.LinearLayout) bindings[1]
            , (android.widget.LinearLayout) bindings[11]
            , (android.widget.LinearLayout) bindings[2]
            , (android.widget.LinearLayout) bindings[8]
            , (android.widget.LinearLayout) bindings[14]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[7]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[13]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[4]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[10]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[16]
            );
        // This works only because the super constructor has already stored the root in
        // searchBottomContainer. Clearing the tag keeps it from being read as a binding tag later,
        // and setRootTag links this binding to the root.
        this.searchBottomContainer.setTag(null);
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
            mDirtyFlags = 0;
        }
    }

    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
