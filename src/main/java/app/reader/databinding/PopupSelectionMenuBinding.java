/*
 * Binds the selection popup layout. mapBindings fills 12 slots: the root FrameLayout at 0 and
 * eleven views from VIEW_IDS at 1 to 11. The views go to SettingsPanelBinding's constructor and
 * also into this class's own public fields, and the root is kept in rootFrame. There are no
 * variables, so rebinding only resets a dirty flag.
 */
package app.reader.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.solviria.app.reader.R;

public class PopupSelectionMenuBinding extends SettingsPanelBinding {
    private static final SparseIntArray VIEW_IDS = new SparseIntArray();
    private long mDirtyFlags = -1;
    /**
     * Slot 0, the binding's root; not the same view as the rootView field.
     */
    private final FrameLayout rootFrame;
    /** The popup's views under their layout ids (the superclass holds the same views by position). */
    public final AppCompatImageView arrowUpIv;
    public final AppCompatImageView arrowDownIv;
    public final AppCompatImageView arrowLeftIv;
    public final AppCompatImageView arrowRightIv;
    public final LinearLayout bubbleContentLayout;
    public final LinearLayout menuContainer;
    public final View noteBelowDivider;
    public final ConstraintLayout noteLayout;
    public final AppCompatTextView noteTv;
    /**
     * Holds the view with id rootView (slot 2), a different view from rootFrame at slot 0.
     */
    public final FrameLayout rootView;
    public final HorizontalScrollView scrollView;

    static {
        VIEW_IDS.put(R.id.arrow_up_iv, 1);
        VIEW_IDS.put(R.id.rootView, 2);
        VIEW_IDS.put(R.id.bubbleContentLayout, 3);
        VIEW_IDS.put(R.id.noteLayout, 4);
        VIEW_IDS.put(R.id.noteTv, 5);
        VIEW_IDS.put(R.id.noteBelowDivider, 6);
        VIEW_IDS.put(R.id.scroll_view, 7);
        VIEW_IDS.put(R.id.menu_container, 8);
        VIEW_IDS.put(R.id.arrow_left_iv, 9);
        VIEW_IDS.put(R.id.arrow_right_iv, 10);
        VIEW_IDS.put(R.id.arrow_down_iv, 11);
    }

    public PopupSelectionMenuBinding(DataBindingComponent bindingComponent, View root) {
        // 12 slots: the root plus eleven ids, one past the largest index, 11.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 12, null, VIEW_IDS));
    }

    private PopupSelectionMenuBinding(DataBindingComponent bindingComponent, View root, Object[] objs) {
        // The super call takes the views in its own order, slot 11 (arrow_down_iv) first and slot
        // 7 (scroll_view) last. The field assignments below use slot order, so changing a slot
        // means editing both.
        super(bindingComponent, root, 0, (AppCompatImageView) objs[11], (AppCompatImageView) objs[9],
                (AppCompatImageView) objs[10], (AppCompatImageView) objs[1], (LinearLayout) objs[3],
                (LinearLayout) objs[8], (View) objs[6], (ConstraintLayout) objs[4], (AppCompatTextView) objs[5],
                (FrameLayout) objs[2], (HorizontalScrollView) objs[7]);
        rootFrame = (FrameLayout) objs[0];
        arrowUpIv = (AppCompatImageView) objs[1];
        rootView = (FrameLayout) objs[2];
        bubbleContentLayout = (LinearLayout) objs[3];
        noteLayout = (ConstraintLayout) objs[4];
        noteTv = (AppCompatTextView) objs[5];
        noteBelowDivider = (View) objs[6];
        scrollView = (HorizontalScrollView) objs[7];
        menuContainer = (LinearLayout) objs[8];
        arrowLeftIv = (AppCompatImageView) objs[9];
        arrowRightIv = (AppCompatImageView) objs[10];
        arrowDownIv = (AppCompatImageView) objs[11];
        // Clears the root's tag after mapping, then stores this binding on the root.
        rootFrame.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            mDirtyFlags = 1;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            return mDirtyFlags != 0;
        }
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // fieldCount is 0, so there are no observed fields and this never asks for a rebind.
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // Reports any variable as set, although nothing is stored.
        return true;
    }

    @Override
    protected void executeBindings() {
        synchronized (this) {
            mDirtyFlags = 0;
        }
    }
}
