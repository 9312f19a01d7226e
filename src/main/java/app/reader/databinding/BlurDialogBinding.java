/*
 * Concrete binding for the blurred dialog: it finds the dialog's views by ID once, hands them to
 * BaseBlurDialogBinding and tags the root with itself. The layout binds no variables and observes
 * no fields, so the dirty-flag cycle only records that a rebind was requested, and executeBindings
 * clears that record.
 */
package app.reader.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.solviria.app.reader.R;

public class BlurDialogBinding extends BaseBlurDialogBinding  {

    private static final ViewDataBinding.IncludedLayouts includes;
    private static final SparseIntArray viewsWithIds;
    static {
        includes = null;
        // Maps each view ID to its slot in the bindings array. Slot 0 is the root, so the six IDs
        // take slots 1 to 6.
        viewsWithIds = new SparseIntArray();
        viewsWithIds.put(R.id.dialogCardView, 1);
        viewsWithIds.put(R.id.closeLayout, 2);
        viewsWithIds.put(R.id.ivFile, 3);
        viewsWithIds.put(R.id.tvTitle, 4);
        viewsWithIds.put(R.id.tvDesc, 5);
        viewsWithIds.put(R.id.progressBar, 6);
    }

    public BlurDialogBinding(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 7, includes, viewsWithIds));
    }
    /**
     * Arguments follow the base constructor's order, not slot order. The title comes from slot 4,
     * the description from slot 5, and the root in slot 0 becomes blurView.
     */
    private BlurDialogBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (eightbitlab.com.blurview.BlurView) bindings[0]
            , (android.widget.FrameLayout) bindings[2]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[1]
            , (androidx.appcompat.widget.AppCompatImageView) bindings[3]
            , (androidx.core.widget.ContentLoadingProgressBar) bindings[6]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[5]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[4]
            );
        // Clears the tag that mapBindings used to find the root. setRootTag then stores this
        // binding on the root so DataBindingUtil.getBinding can return it.
        this.blurView.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                dirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (dirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable)  {
        // Accepts every variable ID and stores nothing, because there is nothing to bind.
        return true;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }


    @Override
    protected void executeBindings() {
        synchronized(this) {
            this.dirtyFlags = 0;
        }
    }
    /**
     * Field initializers run after super returns, so this all-ones value is set before the
     * constructor's invalidateAll narrows it to 0x1.
     */
    private  long dirtyFlags = 0xffffffffffffffffL;
}
