/*
 * Maps the chapter list layout into ProgressListBinding's fields and keeps the root
 * ConstraintLayout. The mapped views are the list, a status text, a retry button and a loading
 * indicator. No variable is bound, so each binding pass only clears the dirty flags.
 */
package app.binding3;

import android.util.SparseIntArray;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.solviria.app.R;

public class ChapterListBinding extends ProgressListBinding {

    private static final IncludedLayouts includedLayouts;

    private static final SparseIntArray viewIdMap;

    static {
        includedLayouts = null;
        // The id map puts views by resource id into slots 1 to 4; slot 0 is the root layout.
        viewIdMap = new SparseIntArray();
        viewIdMap.put(R.id.rv_chapters, 1);
        viewIdMap.put(R.id.tv_status, 2);
        viewIdMap.put(R.id.btn_retry, 3);
        viewIdMap.put(R.id.progress_loading, 4);
    }

    private final ConstraintLayout rootLayout;

    public ChapterListBinding(DataBindingComponent bindingComponent, View root) {
        // 5 covers slots 0 through 4.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 5, includedLayouts,
                viewIdMap));
    }

    private ChapterListBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Passed in the parent's order: button from slot 3, indicator from 4, list from 1, status
        // text from 2.
        super(bindingComponent, root, 0, (MaterialButton) bindings[3],
                (CircularProgressIndicator) bindings[4], (RecyclerView) bindings[1]
                , (AppCompatTextView) bindings[2]);
        this.rootLayout = (ConstraintLayout) bindings[0];
        this.rootLayout.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // 0x1 marks a pending pass, which executeBindings simply clears.
            mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable)  {
        // Accepts any id and returns true without storing anything.
        return true;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        // Only clears the pending flags; no view values come from variables here.
        synchronized (this) {
            mDirtyFlags = 0;
        }
    }

    private  long mDirtyFlags = 0xffffffffffffffffL;
}
