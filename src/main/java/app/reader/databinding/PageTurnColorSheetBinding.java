/*
 * Holds the views of a sheet with a close control, a color choice (white, black) and a page-turn
 * choice (scroll, around), all found by id and handed to the superclass, with the root
 * LinearLayout kept here. No variables or expressions are bound, so invalidateAll only sets bit 0
 * and executeBindings only clears it. The views are driven from outside through the superclass
 * fields.
 */
package app.reader.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.DataBindingComponent;

import com.solviria.app.core.uicommon.dialog.vipdialog.source.gesture.drag.DragToDismissLayout;
import com.solviria.app.core.uicommon.widget.SelectableLinearLayout;
import com.solviria.app.core.uicommon.widget.SelectableView;
import com.solviria.app.reader.R;

public class PageTurnColorSheetBinding extends PdfSettingsDialogBinding  {

    @Nullable
    private static final IncludedLayouts sIncludes = null;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        // Maps each view id to a slot from 1 to 16; slot 0 is the root, giving the 17 slots passed
        // to mapBindings.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.spaceView, 1);
        sViewsWithIds.put(R.id.ll_content, 2);
        sViewsWithIds.put(R.id.flyt_cancel, 3);
        sViewsWithIds.put(R.id.iv_close, 4);
        sViewsWithIds.put(R.id.tv_label_color, 5);
        sViewsWithIds.put(R.id.colorLayout, 6);
        sViewsWithIds.put(R.id.color_white, 7);
        sViewsWithIds.put(R.id.color_black, 8);
        sViewsWithIds.put(R.id.tv_label_page_turn, 9);
        sViewsWithIds.put(R.id.pageTurnLayout, 10);
        sViewsWithIds.put(R.id.page_turn_scroll, 11);
        sViewsWithIds.put(R.id.page_turn_scroll_icon, 12);
        sViewsWithIds.put(R.id.tv_page_turn_scroll, 13);
        sViewsWithIds.put(R.id.page_turn_around, 14);
        sViewsWithIds.put(R.id.page_turn_around_icon, 15);
        sViewsWithIds.put(R.id.tv_page_turn_around, 16);
    }
    /**
     * It starts at -1 so the binding reads as pending before invalidateAll() first runs.
     */
    private long mDirtyFlags = -1L;
    // views
    @NonNull
    private final LinearLayout mboundView0;

    public PageTurnColorSheetBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 17, sIncludes, sViewsWithIds));
    }
    private PageTurnColorSheetBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Arguments follow the superclass parameter order, not slot order: slot 8, color_black,
        // comes first and slot 7, color_white, third. A new view needs both a new table entry and
        // an argument in the matching position here.
        super(bindingComponent, root, 0
            , (SelectableView) bindings[8]
            , (SelectableLinearLayout) bindings[6]
            , (SelectableView) bindings[7]
            , (FrameLayout) bindings[3]
            , (View) bindings[4]
            , (DragToDismissLayout) bindings[2]
            , (SelectableView) bindings[14]
            , (AppCompatImageView) bindings[15]
            , (SelectableLinearLayout) bindings[10]
            , (SelectableView) bindings[11]
            , (AppCompatImageView) bindings[12]
            , (View) bindings[1]
            , (AppCompatTextView) bindings[5]
            , (AppCompatTextView) bindings[9]
            , (AppCompatTextView) bindings[16]
            , (AppCompatTextView) bindings[13]
            );
        this.mboundView0 = (LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        setRootTag(root);
        // Called last so the first rebind is requested only after the root field is set.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Bit 0 is the only flag; it keeps hasPendingBindings true until the scheduled rebind
            // clears it.
            mDirtyFlags = 1L;
        }
        requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        // Every variable id is reported as handled and nothing is stored.
        return true;
    }

    @Override
    protected void executeBindings() {
        // Nothing is bound, so the pass only marks the binding clean.
        synchronized (this) {
            mDirtyFlags = 0L;
        }
    }
    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            // True only between invalidateAll and the next executeBindings.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

}
