/*
 * Concrete binding for dialog_settings_epub, with no variables and no expressions. The static
 * table maps five view ids to slots 1 to 5. mapBindings walks the root and fills a six-slot array,
 * with the root in slot 0, and the private constructor hands those slots to the base class. The
 * dirty-flag methods follow the data binding cycle, but executeBindings only clears the flag, so a
 * rebind changes no view.
 */
package app.reader.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.solviria.app.core.uicommon.dialog.vipdialog.source.gesture.drag.DragToDismissLayout;
import com.solviria.app.reader.R;

/**
 * DialogSettingsEpubBindingImpl - EPUB 设置面板弹窗绑定实现
 */
public class DialogSettingsEpubBindingImpl extends DialogSettingsEpubBinding  {

    private static final ViewDataBinding.IncludedLayouts sIncludes;
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Each number is the index the private constructor reads from the bindings array, so
        // changing one here means changing the matching cast there.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.spaceView, 1);
        sViewsWithIds.put(R.id.ll_content, 2);
        sViewsWithIds.put(R.id.fragment_container, 3);
        sViewsWithIds.put(R.id.flyt_cancel, 4);
        sViewsWithIds.put(R.id.iv_close, 5);
    }
    // views
    private final LinearLayout mRootLayout;

    /**
     * Starts at -1, so every bit is set and the binding reports pending work until the first
     * binding pass runs.
     */
    private long mDirtyFlags = -1L;
    public DialogSettingsEpubBindingImpl(DataBindingComponent bindingComponent, View root) {
        // The count 6 is one root slot plus the five id-mapped views.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 6, sIncludes, sViewsWithIds));
    }
    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Written under the object lock, the same lock hasPendingBindings and
                // executeBindings use, so setting, reading and clearing the flag do not
                // interleave.
                mDirtyFlags = 1L;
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
        // Returns true for every id, so each variable is reported as accepted even though none is
        // stored.
        return true;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // The constructor passes a local field count of 0, so no observable is registered and no
        // change ever marks the binding dirty.
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            // There is nothing to bind, so the pass only clears the flag, and hasPendingBindings
            // then returns false.
            mDirtyFlags = 0;
        }
    }

    private DialogSettingsEpubBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // By the id table, slot 4 is flyt_cancel, 3 is fragment_container, 5 is iv_close, 2 is
        // ll_content and 1 is spaceView. They are passed in the base constructor's order, not in
        // slot order.
        super(bindingComponent, root, 0
            , (FrameLayout) bindings[4]
            , (FrameLayout) bindings[3]
            , (View) bindings[5]
            , (DragToDismissLayout) bindings[2]
            , (View) bindings[1]
            );
        this.mRootLayout = (LinearLayout) bindings[0];
        // Clears the layout tag that the library read while mapping. setRootTag then stores this
        // binding on the root view.
        this.mRootLayout.setTag(null);
        setRootTag(root);
        // Marks everything dirty and schedules a rebind, so executeBindings runs once for the new
        // binding.
        invalidateAll();
    }
}
