/*
 * Binds a note-editing dialog that has no data variables. The static table assigns eleven view ids
 * to slots 1 to 11, mapBindings fills a 12-entry array with slot 0 as the root LinearLayout, and
 * the constructor passes the views on to InputDialogBinding. After that the binding only tracks a
 * pending flag; executeBindings clears it and touches no view.
 */
package app.reader.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.card.MaterialCardView;
import com.solviria.app.reader.R;

public class NoteEditDialogBinding extends InputDialogBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts includes = null;

    @Nullable
    private static final SparseIntArray viewIds;

    @NonNull
    private final LinearLayout rootLayout;

    private long dirtyFlags;

    static {
        // The slot numbers here must match the indexes the private constructor reads; changing one
        // without the other hands the parent the wrong view or fails the cast.
        SparseIntArray keyedArrays = new SparseIntArray();
        keyedArrays.put(R.id.blankView, 1);
        keyedArrays.put(R.id.panelCardView, 2);
        keyedArrays.put(R.id.submitNoteTv, 3);
        keyedArrays.put(R.id.cancelNoteTv, 4);
        keyedArrays.put(R.id.quoteCardView, 5);
        keyedArrays.put(R.id.quoteIconIv, 6);
        keyedArrays.put(R.id.quoteChapterTv, 7);
        keyedArrays.put(R.id.quotePageTv, 8);
        keyedArrays.put(R.id.quoteDividerView, 9);
        keyedArrays.put(R.id.quoteTv, 10);
        keyedArrays.put(R.id.noteEt, 11);
        viewIds = keyedArrays;
    }

    public NoteEditDialogBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 12, includes, viewIds));
    }

    private NoteEditDialogBinding(DataBindingComponent bindings, View root, Object[] bindView) {
        // Arguments follow the parent's parameter order, not slot order: the first is slot 1
        // (blankView), the second is slot 4 (cancelNoteTv) and the third is slot 11 (noteEt).
        super(bindings, root, 0, (View) bindView[1], (AppCompatTextView) bindView[4], (AppCompatEditText) bindView[11], (MaterialCardView) bindView[2], (MaterialCardView) bindView[5], (AppCompatTextView) bindView[7], (View) bindView[9], (AppCompatImageView) bindView[6], (AppCompatTextView) bindView[8], (AppCompatTextView) bindView[10], (AppCompatTextView) bindView[3]);
        this.dirtyFlags = -1;
        LinearLayout linearLayout = (LinearLayout) bindView[0];
        this.rootLayout = linearLayout;
        // Clears the root's lookup tag before setRootTag records this binding on the root.
        linearLayout.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            this.dirtyFlags = 1;
        }
        requestRebind();

    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            return this.dirtyFlags != 0;
        }

    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        // Returns true for any id without storing the value.
        return true;

    }

    @Override
    protected boolean onFieldChange(int localFieldId,
                                       Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized (this) {
            this.dirtyFlags = 0;
        }
    }
}
