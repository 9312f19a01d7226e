/*
 * Binds a layout of a divider and a text view inside a LinearLayout root, and has no variables:
 * executeBindings only clears the pending mask because nothing needs to be pushed into the views.
 * The static id table tells mapBindings which slot each view lands in, and the constructor hands
 * the text view and the divider to SingleTextBinding by those slots.
 */
package app.reader.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.solviria.app.reader.R;

public class DividerContentBinding extends SingleTextBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts includes = null;

    @Nullable
    private static final SparseIntArray viewIds;

    @NonNull
    private final LinearLayout rootLayout;

    private long dirtyFlags;

    static {
        // R.id.divider goes to slot 1 and R.id.contentTv to slot 2; slot 0 is the root, so the
        // array passed to the constructor has 3 entries.
        SparseIntArray keyedArrays = new SparseIntArray();
        keyedArrays.put(R.id.divider, 1);
        keyedArrays.put(R.id.contentTv, 2);
        viewIds = keyedArrays;
    }

    public DividerContentBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 3, includes, viewIds));
    }

    private DividerContentBinding(DataBindingComponent bindings, View root, Object[] bindView) {
        super(bindings, root, 0, (AppCompatTextView) bindView[2], (View) bindView[1]);
        this.dirtyFlags = -1;
        LinearLayout linearLayout = (LinearLayout) bindView[0];
        this.rootLayout = linearLayout;
        linearLayout.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Any nonzero value marks a pending rebind; 1 is the only bit this class uses.
            this.dirtyFlags = 1;
        }
        requestRebind();

    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            return this.dirtyFlags != 0;
        }

    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        // Reports every variable id as accepted, though no value is stored.
        return true;

    }

    @Override
    protected boolean onFieldChange(int localFieldId,
                                       Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized (this) {
            this.dirtyFlags = 0;
        }
    }
}
