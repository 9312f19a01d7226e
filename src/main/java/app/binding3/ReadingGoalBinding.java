/*
 * Maps a reading goal layout into fields: a root LinearLayout, a goal card and text, a semicircle
 * progress view, a reading duration text and a streak text. No variable is bound, so each binding
 * pass only clears the dirty flags.
 */
package app.binding3;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.card.MaterialCardView;
import com.solviria.app.R;
import com.solviria.app.widget.SemiCircleProgressView;

public class ReadingGoalBinding extends ReadingGoalBindingBase {

    private static final IncludedLayouts includedLayouts;

    private static final SparseIntArray viewIdMap;

    static {
        includedLayouts = null;
        viewIdMap = new SparseIntArray();
        // The id map fills slots 1 to 5; slot 0 is the root container.
        viewIdMap.put(R.id.progressView, 1);
        viewIdMap.put(R.id.readingDurationTv, 2);
        viewIdMap.put(R.id.goalCard, 3);
        viewIdMap.put(R.id.goalTv, 4);
        viewIdMap.put(R.id.streakTv, 5);
    }

    public ReadingGoalBinding(DataBindingComponent bindingComponent, View root) {
        // 6 covers slots 0 through 5.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 6, includedLayouts,
                viewIdMap));
    }

    private ReadingGoalBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Passed in the parent's order: card 3, goal text 4, progress 1, duration 2, container 0,
        // streak 5.
        super(bindingComponent, root, 0, (MaterialCardView) bindings[3]
                , (AppCompatTextView) bindings[4]
                , (SemiCircleProgressView) bindings[1]
                , (AppCompatTextView) bindings[2]
                , (LinearLayout) bindings[0]
                , (AppCompatTextView) bindings[5]
                );
        this.container.setTag(null);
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
