/*
 * Binding for the update dialog layout. Seven views are found by id and handed to the base class,
 * and the root FrameLayout is kept in a private field. No variables are declared, so binding
 * passes only set and clear one dirty bit.
 */
package app.binding3;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.button.MaterialButton;

public class UpdateDialogBinding extends ButtonProgressBinding {
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new SparseIntArray();
        // Seven ids fill slots 1 to 7: title, cancel icon, description, update button, downloading
        // row, progress text and progress bar.
        sViewsWithIds.put(com.solviria.app.R.id.titleTv, 1);
        sViewsWithIds.put(com.solviria.app.R.id.tv_cancel, 2);
        sViewsWithIds.put(com.solviria.app.R.id.descTv, 3);
        sViewsWithIds.put(com.solviria.app.R.id.btn_update, 4);
        sViewsWithIds.put(com.solviria.app.R.id.llyt_downloading, 5);
        sViewsWithIds.put(com.solviria.app.R.id.tv_download_progress, 6);
        sViewsWithIds.put(com.solviria.app.R.id.sb_download_progress, 7);
    }
    // views
    private final FrameLayout rootLayout;

    private long mDirtyFlags = -1;
    public UpdateDialogBinding(DataBindingComponent bindingComponent, View root) {
        // Eight slots: the tagged root layout in slot 0 plus the seven views found by id.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 8, sIncludes, sViewsWithIds));
    }
    private UpdateDialogBinding(
            DataBindingComponent bindingComponent,
             View root,
             Object[] bindings) {
        // The base takes the views in its own parameter order, so each cast must match the slot
        // table: the update button is slot 4, and the cancel view in slot 2 is an image, not a
        // button.
        super(bindingComponent, root, 0
            , (MaterialButton) bindings[4]
            , (AppCompatTextView) bindings[3]
            , (LinearLayout) bindings[5]
            , (ProgressBar) bindings[7]
            , (AppCompatTextView) bindings[1]
            , (AppCompatImageView) bindings[2]
            , (AppCompatTextView) bindings[6]
        );
        this.rootLayout = (FrameLayout) bindings[0];
        this.rootLayout.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
            // A single bit records the only kind of change this binding has, a full rebind.
            mDirtyFlags = 0x1L;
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
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable)  {
        // Reports every variable id as handled and stores nothing.
        return true;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            // Nothing is written to the views; clearing the bit only makes hasPendingBindings
            // report false.
            mDirtyFlags = 0;
        }
    }
}
