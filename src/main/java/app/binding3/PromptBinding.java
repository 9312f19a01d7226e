/*
 * Binds a prompt row whose icon and text views are found by resource id and handed to the
 * superclass. It binds no data, so executeBindings only clears pendingFlags. The root FrameLayout
 * comes from slot 0, has its tag cleared and is registered as the root.
 */
package app.binding3;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.solviria.app.R;

public class PromptBinding extends ImageTextItemBinding {

    private static final ViewDataBinding.IncludedLayouts INCLUDED_LAYOUTS;
    private static final SparseIntArray VIEWS_WITH_IDS;
    static {
        INCLUDED_LAYOUTS = null;
        VIEWS_WITH_IDS = new SparseIntArray();
        VIEWS_WITH_IDS.put(R.id.iconIv, 1);
        // The icon and the prompt text fill slots 1 and 2; the super call must pass them in the
        // superclass constructor's order.
        VIEWS_WITH_IDS.put(R.id.promptTv, 2);
    }
    // views
    private final FrameLayout rootLayout;

    private long pendingFlags = -1L;

    public PromptBinding(DataBindingComponent bindingComponent, View root) {
        // Three slots: the root, the icon and the prompt text.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 3, INCLUDED_LAYOUTS, VIEWS_WITH_IDS));
    }

    private PromptBinding(DataBindingComponent bindingComponent, View root,
                          final Object[] boundValues) {
        super(bindingComponent, root, 0
                , (AppCompatImageView) boundValues[1]
                , (AppCompatTextView) boundValues[2]
        );
        this.rootLayout = (FrameLayout) boundValues[0];
        this.rootLayout.setTag(null);
        this.setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
                // One bit is enough for a layout without variables; any nonzero value keeps
                // hasPendingBindings true until executeBindings clears it.
                this.pendingFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (pendingFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable)  {
        return true;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            pendingFlags = 0;
        }
    }
}
