/*
 * Binds the TTS highlight color item, which has no variables. mapBindings fills 4 slots: the root
 * ConstraintLayout at 0, then iv_color, iv_color_custom and tv_color_name at 1 to 3. These three
 * are passed to the superclass in slot order. The root stays in this class's own field.
 */
package app.reader.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.solviria.app.reader.R;

public class ItemTtsHighlightColorBindingImpl extends ItemTtsHighlightColorBinding {
    private static final SparseIntArray VIEW_IDS = new SparseIntArray();
    private long mDirtyFlags = -1;
    /**
     * Kept here because the superclass constructor doesn't receive the root.
     */
    private final ConstraintLayout rootLayout;

    static {
        VIEW_IDS.put(R.id.iv_color, 1);
        VIEW_IDS.put(R.id.iv_color_custom, 2);
        VIEW_IDS.put(R.id.tv_color_name, 3);
    }

    public ItemTtsHighlightColorBindingImpl(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 4, null, VIEW_IDS));
    }

    private ItemTtsHighlightColorBindingImpl(DataBindingComponent bindingComponent, View root, Object[] objs) {
        super(bindingComponent, root, 0, (AppCompatImageView) objs[1], (AppCompatImageView) objs[2],
                (AppCompatTextView) objs[3]);
        rootLayout = (ConstraintLayout) objs[0];
        // Clears the root's tag after mapping; setRootTag then stores this binding on the root so
        // it can be looked up from the view.
        rootLayout.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            mDirtyFlags = 1;
        }
        // requestRebind schedules executeBindings, which here only resets the flag.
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
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // Accepts every variable id without storing anything.
        return true;
    }

    @Override
    protected void executeBindings() {
        synchronized (this) {
            mDirtyFlags = 0;
        }
    }
}
