/*
 * Concrete binding for a note card: in one pass it resolves the card's eight views plus the root
 * FrameLayout, passes the views to BaseNoteCardBinding and tags the root with itself. With no
 * variables or observed fields, the only state is a dirty flag that invalidateAll sets and
 * executeBindings clears.
 */
package app.reader.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.solviria.app.reader.R;

public class NoteCardBinding extends BaseNoteCardBinding  {

    private static final ViewDataBinding.IncludedLayouts includes;
    private static final SparseIntArray viewsWithIds;
    static {
        includes = null;
        viewsWithIds = new SparseIntArray();
        // Slots begin at 1 in registration order, because slot 0 holds the root.
        viewsWithIds.put(R.id.panelCardView, 1);
        viewsWithIds.put(R.id.updateTimeTv, 2);
        viewsWithIds.put(R.id.moreIv, 3);
        viewsWithIds.put(R.id.moreTouchView, 4);
        viewsWithIds.put(R.id.selectionIv, 5);
        viewsWithIds.put(R.id.quoteLineView, 6);
        viewsWithIds.put(R.id.quoteTv, 7);
        viewsWithIds.put(R.id.noteTv, 8);
    }
    private final android.widget.FrameLayout mboundView0;

    public NoteCardBinding(DataBindingComponent bindingComponent, View root) {
        // Nine slots: the root and the eight IDs.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 9, includes, viewsWithIds));
    }
    /**
     * Arguments are in base-constructor order, so the slots jump around: moreIv from slot 3,
     * moreTouchView from 4, noteTv from 8, panelCardView from 1.
     */
    private NoteCardBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (androidx.appcompat.widget.AppCompatImageView) bindings[3]
            , (androidx.appcompat.widget.AppCompatImageButton) bindings[4]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[8]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[1]
            , (android.view.View) bindings[6]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[7]
            , (androidx.appcompat.widget.AppCompatImageView) bindings[5]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[2]
            );
        this.mboundView0 = (android.widget.FrameLayout) bindings[0];
        // Removes the lookup tag from the root; setRootTag then ties this binding to the root
        // view.
        this.mboundView0.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                dirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (dirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable)  {
        // Returns true for every ID without storing anything.
        return true;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Never reports a change, which matches the zero local fields passed to the base
        // constructor.
        return false;
    }


    @Override
    protected void executeBindings() {
        synchronized(this) {
            this.dirtyFlags = 0;
        }
    }
    private  long dirtyFlags = 0xffffffffffffffffL;
}
