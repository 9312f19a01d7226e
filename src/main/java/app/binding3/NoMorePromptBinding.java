/*
 * Binds a card prompt with a close icon, an image, an inner layout and a confirm button, none of
 * which depends on data. The constructor maps five slots, keeps the root card privately, passes
 * the other four views to ButtonRowBinding and calls invalidateAll. invalidateAll sets bit 0x1 and
 * requests a rebind, and executeBindings only clears the mask, so hasPendingBindings is true only
 * between those two calls.
 */
package app.binding3;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.solviria.app.R;

public class NoMorePromptBinding extends ButtonRowBinding {

    private static final ViewDataBinding.IncludedLayouts includes = null;
    private static final SparseIntArray viewsWithIds;
    static {

        viewsWithIds = new SparseIntArray();
        viewsWithIds.put(R.id.closeIv, 1);
        viewsWithIds.put(R.id.noMorePromptLayout, 2);
        viewsWithIds.put(R.id.noMorePromptIv, 3);
        // Slot 0, the root card, is not in this table; it is found through its binding tag, which
        // the constructor clears.
        viewsWithIds.put(R.id.confirmBtn, 4);
    }


    private final MaterialCardView cardView;

    private long dirtyFlags = -1;

    public NoMorePromptBinding(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root,
                ViewDataBinding.mapBindings(bindingComponent, root, 5, includes, viewsWithIds));
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            dirtyFlags = (long) 1;
        }
        requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // Every id is reported as set even though this layout keeps no variables.
        return true;
    }

    @Override
    protected void executeBindings() {
        synchronized (this) {
            this.dirtyFlags = 0;
        }
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (dirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    private NoMorePromptBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Views go to the base class in the order close icon (1), confirm button (4), image (3),
        // layout (2), which follows its parameters rather than slot order.
        super(bindingComponent, root, 0
                , (AppCompatImageView) bindings[1]
                , (MaterialButton) bindings[4]
                , (AppCompatImageView) bindings[3]
                , (LinearLayout) bindings[2]
        );
        this.cardView = (MaterialCardView) bindings[0];
        this.cardView.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

}
