/*
 * Binds a HomeAllBookGroupUiState to a ConstraintLayout holding four copies of the same included
 * book-item layout, one per slot 0 to 3. setUiState stores the state, marks bit 0x10 in
 * mDirtyFlags and requests a rebind. executeBindings then snapshots and clears the flags under the
 * lock, asks the state for bookAt and hasBookAt of each slot, hands each book to its item binding
 * and shows or hides that item. The four item bindings are driven as children: invalidation,
 * pending-binding checks, the lifecycle owner and binding execution are all passed down to them in
 * slot order.
 */
package app.binding3;

import android.util.SparseIntArray;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.lifecycle.LifecycleOwner;

import com.solviria.app.R;

public class BookDirBinding extends HomeUiStateBinding  {

    private static final ViewDataBinding.IncludedLayouts INCLUDES;
    private static final SparseIntArray VIEW_ID_MAP;
    static {
        // mapBindings fills a 7-slot array: slot 0 is the root, slots 1 to 4 are the included item
        // layouts registered here, and the two guidelines listed in VIEW_ID_MAP land at slots 5
        // and 6, matching the casts in the private constructor.
        INCLUDES = new ViewDataBinding.IncludedLayouts(7);
        INCLUDES.setIncludes(0,
            new String[] {"include_one_book_in_dir_item", "include_one_book_in_dir_item", "include_one_book_in_dir_item", "include_one_book_in_dir_item"},
            new int[] {1, 2, 3, 4},
            new int[] {R.layout.include_one_book_in_dir_item, R.layout.include_one_book_in_dir_item, R.layout.include_one_book_in_dir_item, R.layout.include_one_book_in_dir_item});
        VIEW_ID_MAP = new SparseIntArray();
        VIEW_ID_MAP.put(R.id.guideline_horizontal, 5);
        VIEW_ID_MAP.put(R.id.guideline_vertical, 6);
    }

    public BookDirBinding(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 7, INCLUDES, VIEW_ID_MAP));
    }

    /**
     * Local fields 0 to 3 are the four item bindings. A change with field id 0 on item i sets
     * dirty bit 1 shifted left by i (item 2 sets 0x4) and returns true, which tells the base class
     * to schedule a rebind. Any other field id reports no change.
     */
    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                return onChangeItem0((HomeStateBaseBinding) object, fieldId);
            case 1 :
                return onChangeItem1((HomeStateBaseBinding) object, fieldId);
            case 2 :
                return onChangeItem2((HomeStateBaseBinding) object, fieldId);
            case 3 :
                return onChangeItem3((HomeStateBaseBinding) object, fieldId);
        }
        return false;
    }
    private boolean onChangeItem2(HomeStateBaseBinding ItemBinding, int fieldId) {
        switch (fieldId) {
            case 0: {
                synchronized(this) {
                        mDirtyFlags |= 0x4L;
                }
                return true;
            }
            default: return false;
        }
    }
    private boolean onChangeItem0(HomeStateBaseBinding ItemBinding, int fieldId) {
        switch (fieldId) {
            case 0: {
                synchronized(this) {
                        mDirtyFlags |= 0x1L;
                }
                return true;
            }
            default: return false;
        }
    }
    private boolean onChangeItem3(HomeStateBaseBinding ItemBinding, int fieldId) {
        switch (fieldId) {
            case 0: {
                synchronized(this) {
                        mDirtyFlags |= 0x8L;
                }
                return true;
            }
            default: return false;
        }
    }
    private boolean onChangeItem1(HomeStateBaseBinding ItemBinding, int fieldId) {
        switch (fieldId) {
            case 0: {
                synchronized(this) {
                        mDirtyFlags |= 0x2L;
                }
                return true;
            }
            default: return false;
        }
    }

    private final ConstraintLayout mRootLayout;

    /**
     * Starts with every bit set; the constructor's invalidateAll replaces it with 0x20.
     */
    private long mDirtyFlags = -1;

    private BookDirBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 4
            , (Guideline) bindings[5]
            , (Guideline) bindings[6]
            , (HomeStateBaseBinding) bindings[1]
            , (HomeStateBaseBinding) bindings[2]
            , (HomeStateBaseBinding) bindings[3]
            , (HomeStateBaseBinding) bindings[4]
            );
        // Registers each item binding as contained in this one, so a rebind requested by an item
        // is carried out through this binding.
        setContainedBinding(this.firstItem);
        setContainedBinding(this.secondItem);
        setContainedBinding(this.thirdItem);
        setContainedBinding(this.fourthItem);
        this.mRootLayout = (ConstraintLayout) bindings[0];
        // Clears the tag that mapBindings used to locate the root, then setRootTag stores this
        // binding on the root view so it can be looked up from the view later.
        this.mRootLayout.setTag(null);
        setRootTag(root);
        // Schedules the first full bind, so the items start invisible with a null state even if
        // setUiState is never called.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        // Replaces rather than ORs the flags: 0x20 alone triggers the full slot pass in
        // executeBindings, and each item is invalidated too before a single rebind is requested.
        synchronized(this) {
                mDirtyFlags = 0x20L;
        }
        firstItem.invalidateAll();
        secondItem.invalidateAll();
        thirdItem.invalidateAll();
        fourthItem.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        // Checks this binding's own flags first, then each item in slot order, stopping at the
        // first one with work pending.
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        if (firstItem.hasPendingBindings()) {
            return true;
        }
        if (secondItem.hasPendingBindings()) {
            return true;
        }
        if (thirdItem.hasPendingBindings()) {
            return true;
        }
        if (fourthItem.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variableValue) {
        // Only variable id 28 is accepted and cast to HomeAllBookGroupUiState, so a non-null value
        // of another type under that id throws a ClassCastException; every other id returns false.
        boolean variableSet = true;
        if (28 == variableId) {
            setUiState((com.solviria.app.page.home.uistate.HomeAllBookGroupUiState) variableValue);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    /**
     * Sets the lifecycleOwner.
     * @param lifecycleOwner The LifecycleOwner to be used to retrieve the LiveData objects.
     */
    @Override
    public void setLifecycleOwner(LifecycleOwner lifecycleOwner) {
        super.setLifecycleOwner(lifecycleOwner);
        // The item bindings observe LiveData with the same owner as this binding.
        this.firstItem.setLifecycleOwner(lifecycleOwner);
        this.secondItem.setLifecycleOwner(lifecycleOwner);
        this.thirdItem.setLifecycleOwner(lifecycleOwner);
        this.fourthItem.setLifecycleOwner(lifecycleOwner);
    }

    @Override
    public void setUiState(com.solviria.app.page.home.uistate.HomeAllBookGroupUiState uiState) {
        // Sets bit 0x10 before announcing id 28 and requesting a rebind, so the next
        // executeBindings re-reads every slot from the new state; a null state hides all four
        // items.
        this.mUiState = uiState;
        synchronized(this) {
            mDirtyFlags |= 0x10L;
        }
        notifyPropertyChanged(28);
        super.requestRebind();
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Copies and clears the flags in one locked step, so a change arriving while views are
        // updated sets fresh bits and triggers another pass instead of being lost.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        boolean isItemAt2Visible = false;
        com.solviria.app.page.home.uistate.HomeAllBookUiState bookAt2 = null;
        boolean isItemAt1Visible = false;
        com.solviria.app.page.home.uistate.HomeAllBookUiState bookAt3 = null;
        int viewVisibleA = 0;
        boolean isItemAt3Visible = false;
        boolean isItemAt0Visible = false;
        com.solviria.app.page.home.uistate.HomeAllBookUiState bookAt1 = null;
        com.solviria.app.page.home.uistate.HomeAllBookUiState bookAt0 = null;
        int viewVisibleB = 0;
        int viewVisibleC = 0;
        int viewVisibleD = 0;

        com.solviria.app.page.home.uistate.HomeAllBookGroupUiState uiState = this.mUiState;

        // 0x10 marks a new uiState, 0x20 the initial full bind
        if ((dirtyFlags & 0x30L) != 0) {

                if (uiState != null) {
                    // read uiState.hasBookAt(2)
                    isItemAt2Visible = uiState.hasBookAt(2);
                    // read uiState.bookAt(2)
                    bookAt2 = uiState.bookAt(2);
                    // read uiState.hasBookAt(1)
                    isItemAt1Visible = uiState.hasBookAt(1);
                    // read uiState.bookAt(3)
                    bookAt3 = uiState.bookAt(3);
                    // read uiState.hasBookAt(3)
                    isItemAt3Visible = uiState.hasBookAt(3);
                    // read uiState.hasBookAt(0)
                    isItemAt0Visible = uiState.hasBookAt(0);
                    // read uiState.bookAt(1)
                    bookAt1 = uiState.bookAt(1);
                    // read uiState.bookAt(0)
                    bookAt0 = uiState.bookAt(0);
                }
            // Bits 0x40 to 0x2000 record, per slot, whether the item is shown (the higher bit of
            // each pair) or hidden, on the local copy only. Example: a state with books only at
            // slots 0 and 1 sets 0x800 and 0x200 for those, and 0x40 and 0x1000 for the hidden
            // slots 2 and 3.
            if((dirtyFlags & 0x30L) != 0) {
                if(isItemAt2Visible) {
                        dirtyFlags |= 0x80L;
                }
                else {
                        dirtyFlags |= 0x40L;
                }
            }
            if((dirtyFlags & 0x30L) != 0) {
                if(isItemAt1Visible) {
                        dirtyFlags |= 0x200L;
                }
                else {
                        dirtyFlags |= 0x100L;
                }
            }
            if((dirtyFlags & 0x30L) != 0) {
                if(isItemAt0Visible) {
                        dirtyFlags |= 0x800L;
                }
                else {
                        dirtyFlags |= 0x400L;
                }
            }
            if((dirtyFlags & 0x30L) != 0) {
                if(isItemAt3Visible) {
                        dirtyFlags |= 0x2000L;
                }
                else {
                        dirtyFlags |= 0x1000L;
                }
            }

                // read isItemVisible(2) ? View.VISIBLE : View.INVISIBLE
                viewVisibleA = isItemAt2Visible ? View.VISIBLE : View.INVISIBLE;
                // read isItemVisible(1) ? View.VISIBLE : View.INVISIBLE
                viewVisibleB = isItemAt1Visible ? View.VISIBLE : View.INVISIBLE;
                // read isItemVisible(0) ? View.VISIBLE : View.INVISIBLE
                viewVisibleC = isItemAt0Visible ? View.VISIBLE : View.INVISIBLE;
                // read isItemVisible(3) ? View.VISIBLE : View.INVISIBLE
                viewVisibleD = isItemAt3Visible ? View.VISIBLE : View.INVISIBLE;
        }
        // Each item gets its book and its visibility together; slots 0 to 3 map in order to
        // firstItem through fourthItem.
        if ((dirtyFlags & 0x30L) != 0) {
            this.firstItem.setState(bookAt0);
            this.firstItem.getRoot().setVisibility(viewVisibleC);
            this.secondItem.setState(bookAt1);
            this.secondItem.getRoot().setVisibility(viewVisibleB);
            this.thirdItem.setState(bookAt2);
            this.thirdItem.getRoot().setVisibility(viewVisibleA);
            this.fourthItem.setState(bookAt3);
            this.fourthItem.getRoot().setVisibility(viewVisibleD);
        }
        // Always asks each item to execute its own pending bindings, even when only an item
        // changed and the 0x30 block above was skipped.
        ViewDataBinding.executeBindingsOn(this.firstItem);
        ViewDataBinding.executeBindingsOn(this.secondItem);
        ViewDataBinding.executeBindingsOn(this.thirdItem);
        ViewDataBinding.executeBindingsOn(this.fourthItem);
    }
}
