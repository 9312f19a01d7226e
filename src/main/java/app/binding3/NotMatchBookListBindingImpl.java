/*
 * Wires a not-matching book list screen so that a click on one container calls onClickCloseBtn on
 * the current NotMatchBookListViewModel. setModel stores the model and sets bit 0x1, but
 * executeBindings tests only the full-rebind bit 0x2. The constructor sets that bit through
 * invalidateAll, so the first pass attaches the listener. The click path looks the model up at
 * click time instead of during binding.
 */
package app.binding3;

import android.view.View;

/**
 * Implementing the callback lets the IndexedClickListener built in the constructor hand its clicks
 * back to onItemClick.
 */
public class NotMatchBookListBindingImpl extends NotMatchBookListBinding implements app.binding.click.IndexedClickListener.ClickCallback {

    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final android.util.SparseIntArray sViewsWithIds = new android.util.SparseIntArray();

    static {
        // Only the recycler and the close icon are looked up by id, into slots 2 and 3; slots 0
        // and 1 hold the two FrameLayouts.
        sViewsWithIds.put(com.solviria.app.R.id.bookRecyclerView, 2);
        sViewsWithIds.put(com.solviria.app.R.id.closeIv, 3);
    }
    // views
    private final android.widget.FrameLayout mFrameContainer;
    private final android.widget.FrameLayout mEmptyContainer;
    // listeners
    private final android.view.View.OnClickListener mCloseClickListener;

    public NotMatchBookListBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root) {
        // Four slots, 0 to 3, matching the indexes read in the private constructor.
        this(bindingComponent, root, androidx.databinding.ViewDataBinding.mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds));
    }
    private NotMatchBookListBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (androidx.recyclerview.widget.RecyclerView) bindings[2]
            , (androidx.appcompat.widget.AppCompatImageView) bindings[3]
            );
        this.mFrameContainer = (android.widget.FrameLayout) bindings[0];
        this.mFrameContainer.setTag(null);
        this.mEmptyContainer = (android.widget.FrameLayout) bindings[1];
        this.mEmptyContainer.setTag(null);
        setRootTag(root);
        // listeners
        mCloseClickListener = new app.binding.click.IndexedClickListener(this, 1);
        // Called after the listener field is set, because the first binding pass attaches that
        // listener.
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
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable)  {
        boolean variableSet = true;
        if (43 == variableId) {
            setModel((com.solviria.app.page.search.advance.fragment.notmatch.NotMatchBookListViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setModel(com.solviria.app.page.search.advance.fragment.notmatch.NotMatchBookListViewModel Model) {
        this.viewModel = Model;
        synchronized(this) {
            // Bit 0x1 is recorded but executeBindings tests only 0x2, so a new model changes no
            // view; it is read at click time instead.
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(43);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        if ((dirtyFlags & 0x2L) != 0) {

            // The listener goes on the FrameLayout from slot 1; the close icon in slot 3 gets no
            // listener in this class.
            app.ui.binding.ViewBindings.setClickListener(this.mEmptyContainer, this.mCloseClickListener);
        }
    }
    // Listener Stub Implementations
    @Override
    public final void onItemClick(int sourceId , android.view.View callbackArg_0) {
        // viewModel
        com.solviria.app.page.search.advance.fragment.notmatch.NotMatchBookListViewModel viewModel = this.viewModel;
        // viewModel != null
        boolean viewModelJavaLangObjectNull = false;



        // sourceId is not checked because this class creates a single listener, with id 1. A null
        // model makes the click do nothing.
        viewModelJavaLangObjectNull = (viewModel) != (null);
        if (viewModelJavaLangObjectNull) {


            viewModel.onClickCloseBtn();
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): model
        flag 1 (0x2L): null
    flag mapping end*/
}
