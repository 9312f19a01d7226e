/*
 * Binds a four-slot panel of books from a HomeAllBookGroupUiState. Each slot is an included layout
 * with its own child binding, and slot n shows bookAt(n) and is visible only while hasBookAt(n) is
 * true. Setting the group state marks a dirty bit, and a change reported by a child marks a
 * per-child bit; both lead to a rebind. executeBindings reads the group once, pushes each book
 * into its child with setState, sets each child root's visibility, and then runs the children's
 * own pending bindings in the same pass. Invalidation, pending checks and the lifecycle owner are
 * all passed on to the four children.
 */
package app.binding3;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.lifecycle.LifecycleOwner;

import com.solviria.app.page.home.uistate.HomeAllBookGroupUiState;
import com.solviria.app.page.home.uistate.HomeAllBookUiState;

public class DirPanelBinding extends HomeGuidelineBinding {

    private static final ViewDataBinding.IncludedLayouts sIncludes;
    private static final SparseIntArray sViewsWithIds;
    static {
        // Seven views are bound in all; the four includes sit under the root at index 0 and take
        // indices 1 to 4, each inflating the same item layout.
        sIncludes = new ViewDataBinding.IncludedLayouts(7);
        sIncludes.setIncludes(0,
            new String[] {"include_one_book_in_dir_item", "include_one_book_in_dir_item", "include_one_book_in_dir_item", "include_one_book_in_dir_item"},
            new int[] {1, 2, 3, 4},
            new int[] {com.solviria.app.R.layout.include_one_book_in_dir_item,
                    com.solviria.app.R.layout.include_one_book_in_dir_item,
                    com.solviria.app.R.layout.include_one_book_in_dir_item,
                    com.solviria.app.R.layout.include_one_book_in_dir_item});
        sViewsWithIds = new SparseIntArray();
        // The two guidelines are found by id rather than by tag, and take indices 5 and 6.
        sViewsWithIds.put(com.solviria.app.R.id.guideline_horizontal, 5);
        sViewsWithIds.put(com.solviria.app.R.id.guideline_vertical, 6);
    }
    private final ConstraintLayout root;

    /**
     * Bits 0x1 to 0x8 record a change in the first to fourth child, 0x10 a new group state and
     * 0x20 a full rebind; -1 keeps hasPendingBindings true until the constructor's invalidateAll.
     */
    private long dirtyFlags = -1;
    public DirPanelBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 7, sIncludes, sViewsWithIds));
    }
    private DirPanelBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 4 is the local field count: the four child bindings correspond to local fields 0 to
        // 3, which onFieldChange maps back to one child each.
        super(bindingComponent, root, 4
            , (Guideline) bindings[5]
            , (Guideline) bindings[6]
            , (HomeStateBaseBinding) bindings[1]
            , (HomeStateBaseBinding) bindings[2]
            , (HomeStateBaseBinding) bindings[3]
            , (HomeStateBaseBinding) bindings[4]
            );
        setContainedBinding(this.firstPanel);
        setContainedBinding(this.secondPanel);
        setContainedBinding(this.thirdPanel);
        setContainedBinding(this.fourthPanel);
        this.root = (ConstraintLayout) bindings[0];
        this.root.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Overwrites rather than ORs, so bits from earlier changes are dropped; 0x20 still
                // satisfies the 0x30 test and forces a full re-read of the group.
                dirtyFlags = 0x20L;
        }
        // Each child is invalidated as well, so a full rebind also rebinds the content inside
        // every slot.
        firstPanel.invalidateAll();
        secondPanel.invalidateAll();
        thirdPanel.invalidateAll();
        fourthPanel.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (dirtyFlags != 0) {
                return true;
            }
        }
        // The children are asked only when this binding has nothing pending, and the first child
        // with work ends the check.
        if (firstPanel.hasPendingBindings()) {
            return true;
        }
        if (secondPanel.hasPendingBindings()) {
            return true;
        }
        if (thirdPanel.hasPendingBindings()) {
            return true;
        }
        if (fourthPanel.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
            // Only variable id 28 is accepted; any other id returns false.
            if (28 == variableId) {
                setUiState((com.solviria.app.page.home.uistate.HomeAllBookGroupUiState) variable);
            }
            else {
                variableSet = false;
            }
        return variableSet;
    }

    @Override
    public void setUiState(@Nullable com.solviria.app.page.home.uistate.HomeAllBookGroupUiState UiState) {
        this.mUiState = UiState;
        synchronized(this) {
            // ORed in so that a pending full rebind or child-change bits survive.
            dirtyFlags |= 0x10L;
        }
        notifyPropertyChanged(28);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                // Each case casts to the child binding type; an unknown local field id falls
                // through to return false.
                return onFirstChildChanged((HomeStateBaseBinding) object, fieldId);
            case 1 :
                return onSecondChildChanged((HomeStateBaseBinding) object, fieldId);
            case 2 :
                return onThirdChildChanged((HomeStateBaseBinding) object, fieldId);
            case 3 :
                return onFourthChildChanged((HomeStateBaseBinding) object, fieldId);
        }
        return false;
    }
    private boolean onFirstChildChanged(HomeStateBaseBinding object, int fieldId) {
        switch (fieldId) {
            // Only field id 0 from a child counts as a change: it sets that child's bit and
            // returns true; any other field id returns false and sets nothing.
            case 0: {
                synchronized (this) {
                        dirtyFlags |= 0x1L;
                }
                return true;
            }
        }
        return false;
    }
    private boolean onSecondChildChanged(HomeStateBaseBinding object, int fieldId) {
        switch (fieldId) {
            case 0: {
                synchronized (this) {
                        dirtyFlags |= 0x2L;
                }
                return true;
            }
        }
        return false;
    }
    private boolean onThirdChildChanged(HomeStateBaseBinding object, int fieldId) {
        switch (fieldId) {
            case 0: {
                synchronized (this) {
                        dirtyFlags |= 0x4L;
                }
                return true;
            }
        }
        return false;
    }
    private boolean onFourthChildChanged(HomeStateBaseBinding object, int fieldId) {
        switch (fieldId) {
            case 0: {
                synchronized (this) {
                        dirtyFlags |= 0x8L;
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public void setLifecycleOwner(@Nullable LifecycleOwner lifecycleOwner) {
        super.setLifecycleOwner(lifecycleOwner);
        firstPanel.setLifecycleOwner(lifecycleOwner);
        secondPanel.setLifecycleOwner(lifecycleOwner);
        thirdPanel.setLifecycleOwner(lifecycleOwner);
        fourthPanel.setLifecycleOwner(lifecycleOwner);
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
        HomeAllBookGroupUiState uiState = this.mUiState;
        HomeAllBookUiState itemValue0 = null;
        HomeAllBookUiState itemValue1 = null;
        HomeAllBookUiState itemValue2 = null;
        HomeAllBookUiState itemValue3 = null;
        boolean isVisibleValue0 = false;
        boolean isVisibleValue1 = false;
        boolean isVisibleValue2 = false;
        boolean isVisibleValue3 = false;
        int firstPanelVisibility = 0;
        int secondPanelVisibility = 0;
        int thirdPanelVisibility = 0;
        int fourthPanelVisibility = 0;

        // Child-change bits alone (0x1 to 0x8) skip this block and only let the children rebind
        // themselves below; the group is re-read only on 0x10 or 0x20.
        if ((dirtyFlags & 0x30L) != 0) {
            // With a null group every item stays null and every flag stays false, so all four
            // slots get a null state and become INVISIBLE.
            if (uiState != null) {
                isVisibleValue2 = uiState.hasBookAt(2);
                itemValue1 = uiState.bookAt(1);
                itemValue2 = uiState.bookAt(2);
                isVisibleValue1 = uiState.hasBookAt(1);
                itemValue3 = uiState.bookAt(3);
                isVisibleValue0 = uiState.hasBookAt(0);
                isVisibleValue3 = uiState.hasBookAt(3);
                itemValue0 = uiState.bookAt(0);
            }
            if((dirtyFlags & 0x30L) != 0) {
                if(isVisibleValue2) {
                        dirtyFlags |= 0x80L;
                }
                else {
                        dirtyFlags |= 0x40L;
                }
            }
            if((dirtyFlags & 0x30L) != 0) {
                if(isVisibleValue1) {
                        dirtyFlags |= 0x200L;
                }
                else {
                        dirtyFlags |= 0x100L;
                }
            }
            if((dirtyFlags & 0x30L) != 0) {
                if(isVisibleValue0) {
                        dirtyFlags |= 0x800L;
                }
                else {
                        dirtyFlags |= 0x400L;
                }
            }
            if((dirtyFlags & 0x30L) != 0) {
                if(isVisibleValue3) {
                        dirtyFlags |= 0x2000L;
                }
                else {
                        dirtyFlags |= 0x1000L;
                }
            }
            // a hidden panel keeps its space in the layout
            thirdPanelVisibility = ((isVisibleValue2) ? (View.VISIBLE) : (View.INVISIBLE));
            secondPanelVisibility = ((isVisibleValue1) ? (View.VISIBLE) : (View.INVISIBLE));
            firstPanelVisibility = ((isVisibleValue0) ? (View.VISIBLE) : (View.INVISIBLE));
            fourthPanelVisibility = ((isVisibleValue3) ? (View.VISIBLE) : (View.INVISIBLE));
        }
        if ((dirtyFlags & 0x30L) != 0) {
            // State is handed to each child before executeBindingsOn below, so the new book is
            // shown in this same pass rather than on a later one.
            this.firstPanel.setState(itemValue0);
            this.firstPanel.getRoot().setVisibility(firstPanelVisibility);
            this.secondPanel.setState(itemValue1);
            this.secondPanel.getRoot().setVisibility(secondPanelVisibility);
            this.thirdPanel.setState(itemValue2);
            this.thirdPanel.getRoot().setVisibility(thirdPanelVisibility);
            this.fourthPanel.setState(itemValue3);
            this.fourthPanel.getRoot().setVisibility(fourthPanelVisibility);
        }
        // These calls run on every pass, so a child whose own bindings are pending is bound even
        // when the group did not change.
        executeBindingsOn(firstPanel);
        executeBindingsOn(secondPanel);
        executeBindingsOn(thirdPanel);
        executeBindingsOn(fourthPanel);
    }
}
