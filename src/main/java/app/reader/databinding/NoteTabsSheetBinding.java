/*
 * Binds the note sheet layout, with its blur view, gesture root, note and underline tabs, search
 * row, note list and bottom action card, to the fields that BackgroundDialogBinding declares. The
 * public constructor runs mapBindings over a 29-slot array, and the private one casts each slot
 * into the superclass fields. No variables or observed fields exist, so the only state is the
 * dirty-flag word. The constructor ends by marking the binding dirty, and the next executeBindings
 * simply clears it.
 */
package app.reader.databinding;

import android.annotation.SuppressLint;
import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.solviria.app.reader.R;

public class NoteTabsSheetBinding extends BackgroundDialogBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        // Slots 1 to 28 are taken by id, from the blur view through to the delete action; slot 0
        // is the root.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.blurView, 1);
        sViewsWithIds.put(R.id.gestureRootView, 2);
        sViewsWithIds.put(R.id.contentLayout, 3);
        sViewsWithIds.put(R.id.cancelTv, 4);
        sViewsWithIds.put(R.id.backIv, 5);
        sViewsWithIds.put(R.id.titleTv, 6);
        sViewsWithIds.put(R.id.topMoreIv, 7);
        sViewsWithIds.put(R.id.tabContainer, 8);
        sViewsWithIds.put(R.id.noteTabLayout, 9);
        sViewsWithIds.put(R.id.noteTabTv, 10);
        sViewsWithIds.put(R.id.noteCountTv, 11);
        sViewsWithIds.put(R.id.noteIndicatorView, 12);
        sViewsWithIds.put(R.id.underlineTabLayout, 13);
        sViewsWithIds.put(R.id.underlineTabTv, 14);
        sViewsWithIds.put(R.id.underlineCountTv, 15);
        sViewsWithIds.put(R.id.underlineIndicatorView, 16);
        sViewsWithIds.put(R.id.searchLayout, 17);
        sViewsWithIds.put(R.id.searchIv, 18);
        sViewsWithIds.put(R.id.searchEt, 19);
        sViewsWithIds.put(R.id.searchClean, 20);
        sViewsWithIds.put(R.id.noteRecyclerView, 21);
        sViewsWithIds.put(R.id.noNotesTv, 22);
        sViewsWithIds.put(R.id.bottomActionCardView, 23);
        sViewsWithIds.put(R.id.selectAllLayout, 24);
        sViewsWithIds.put(R.id.selectAllIv, 25);
        sViewsWithIds.put(R.id.selectAllTv, 26);
        sViewsWithIds.put(R.id.exportLayout, 27);
        sViewsWithIds.put(R.id.deleteLayout, 28);
    }

    /**
     * The initial -1 keeps the binding pending until the first executeBindings.
     */
    private long mDirtyFlags = -1L;

    @UiThread
    public NoteTabsSheetBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        // 29 is one more than the highest mapped slot, 28.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 29, sIncludes, sViewsWithIds));
    }
    @SuppressLint("RestrictedApi")
    private NoteTabsSheetBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root,
            Object[] bindings) {
        // Arguments follow the superclass's parameter order rather than slot order. For example,
        // the back button from slot 5 comes first and the root FrameLayout from slot 0 is twelfth.
        // If a view's type changes in the layout, the matching cast throws ClassCastException.
        super(bindingComponent, root, 0
            , (androidx.appcompat.widget.AppCompatImageButton) bindings[5]
            , (eightbitlab.com.blurview.BlurView) bindings[1]
            , (com.google.android.material.card.MaterialCardView) bindings[23]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[4]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[3]
            , (android.widget.LinearLayout) bindings[28]
            , (android.widget.LinearLayout) bindings[27]
            , (com.solviria.app.core.uicommon.dialog.vipdialog.source.gesture.drag.DragToDismissLayout) bindings[2]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[22]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[11]
            , (android.view.View) bindings[12]
            , (android.widget.FrameLayout) bindings[0]
            , (androidx.recyclerview.widget.RecyclerView) bindings[21]
            , (android.widget.LinearLayout) bindings[9]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[10]
            , (androidx.appcompat.widget.AppCompatImageView) bindings[20]
            , (androidx.appcompat.widget.AppCompatEditText) bindings[19]
            , (androidx.appcompat.widget.AppCompatImageView) bindings[18]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[17]
            , (androidx.appcompat.widget.AppCompatImageView) bindings[25]
            , (android.widget.LinearLayout) bindings[24]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[26]
            , (android.widget.LinearLayout) bindings[8]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[6]
            , (androidx.appcompat.widget.AppCompatImageButton) bindings[7]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[15]
            , (android.view.View) bindings[16]
            , (android.widget.LinearLayout) bindings[13]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[14]
            );
        // The tag is cleared through the inherited recentContainer field; this class keeps no root
        // field of its own.
        this.recentContainer.setTag(null);
        // Attaches this binding to the root so it can be retrieved from that view later.
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x1 is the single flag in use; it stands for a full rebind.
                mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                // Nonzero means a rebind is still owed, including the initial -1.
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        return true;
    }


    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // The local field count is 0, so no observable fields are registered and no change
        // triggers a rebind.
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            mDirtyFlags = 0;
        }
    }
}
