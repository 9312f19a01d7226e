/*
 * Lays out a skeleton placeholder for search results: a card holding a container into which the
 * same item layout is included four times. It binds no data of its own. Its work is to keep the
 * four child bindings in step, passing on invalidation, pending checks and the lifecycle owner,
 * and running their bindings whenever it rebinds.
 */
package app.binding3;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.lifecycle.LifecycleOwner;

import com.google.android.material.card.MaterialCardView;

public class SkeletonSearchBinding extends EmptyStateBinding {

    private static final ViewDataBinding.IncludedLayouts sIncludes;
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = new ViewDataBinding.IncludedLayouts(6);
        // The four includes sit under the container at index 1 and take indices 2 to 5; with no
        // views found by id, six views are mapped in all.
        sIncludes.setIncludes(1,
            new String[] {"item_skeleton_search_book_all", "item_skeleton_search_book_all", "item_skeleton_search_book_all", "item_skeleton_search_book_all"},
            new int[] {2, 3, 4, 5},
            new int[] {com.solviria.app.R.layout.item_skeleton_search_book_all,
                    com.solviria.app.R.layout.item_skeleton_search_book_all,
                    com.solviria.app.R.layout.item_skeleton_search_book_all,
                    com.solviria.app.R.layout.item_skeleton_search_book_all});
        sViewsWithIds = null;
    }
    private final MaterialCardView card;
    private final LinearLayout container;
    private final IconListBinding itemOne;
    private final IconListBinding itemTwo;
    private final IconListBinding itemThree;
    private final IconListBinding itemFour;
    // dirty flag
    private  long mableMaskAllWidgets = -1;

    public SkeletonSearchBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 6, sIncludes, sViewsWithIds));
    }
    private SkeletonSearchBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // A local field count of 0 means nothing is observed as a local field here, which is why
        // onFieldChange has no cases.
        super(bindingComponent, root, 0);
        this.card = (MaterialCardView) bindings[0];
        this.card.setTag(null);
        this.container = (LinearLayout) bindings[1];
        this.container.setTag(null);
        this.itemOne = (IconListBinding) bindings[2];
        setContainedBinding(this.itemOne);
        this.itemTwo = (IconListBinding) bindings[3];
        setContainedBinding(this.itemTwo);
        this.itemThree = (IconListBinding) bindings[4];
        setContainedBinding(this.itemThree);
        this.itemFour = (IconListBinding) bindings[5];
        setContainedBinding(this.itemFour);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Bit 0x1 is the only flag; invalidating also invalidates all four items so that a
                // full rebind reaches them.
                mableMaskAllWidgets = 0x1L;
        }
        itemOne.invalidateAll();
        itemTwo.invalidateAll();
        itemThree.invalidateAll();
        itemFour.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mableMaskAllWidgets != 0) {
                return true;
            }
        }
        // The items are checked only when this binding has nothing pending, and the first item
        // with work ends the check.
        if (itemOne.hasPendingBindings()) {
            return true;
        }
        if (itemTwo.hasPendingBindings()) {
            return true;
        }
        if (itemThree.hasPendingBindings()) {
            return true;
        }
        if (itemFour.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        // Accepts any variable id and ignores it, since this layout binds no data of its own.
        return true;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
        }
        return false;
    }

    @Override
    public void setLifecycleOwner(@Nullable LifecycleOwner lifecycleOwner) {
        super.setLifecycleOwner(lifecycleOwner);
        itemOne.setLifecycleOwner(lifecycleOwner);
        itemTwo.setLifecycleOwner(lifecycleOwner);
        itemThree.setLifecycleOwner(lifecycleOwner);
        itemFour.setLifecycleOwner(lifecycleOwner);
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            // Only the flag is cleared here; all visible content comes from the items' own
            // bindings, run in order from one to four.
            mableMaskAllWidgets = 0;
        }
        executeBindingsOn(itemOne);
        executeBindingsOn(itemTwo);
        executeBindingsOn(itemThree);
        executeBindingsOn(itemFour);
    }
}
