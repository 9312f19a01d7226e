/*
 * Binds the review dialog layout. Six views are found by resource id and passed to the rating base
 * class, and the root FrameLayout comes from slot 0. No data is bound, so executeBindings only
 * clears the pending flag that invalidateAll sets.
 */
package app.binding3;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RatingBar;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.solviria.app.R;

public class ReviewDialogBinding extends RatingBinding {

    private static final ViewDataBinding.IncludedLayouts INCLUDED_LAYOUTS;
    private static final SparseIntArray VIEWS_WITH_IDS;
    static {
        INCLUDED_LAYOUTS = null;
        VIEWS_WITH_IDS = new SparseIntArray();
        VIEWS_WITH_IDS.put(R.id.dialogCard, 1);
        VIEWS_WITH_IDS.put(R.id.closeIv, 2);
        VIEWS_WITH_IDS.put(R.id.tvTitle, 3);
        VIEWS_WITH_IDS.put(R.id.tvMessage, 4);
        VIEWS_WITH_IDS.put(R.id.rbReviewRating, 5);
        // These fill slots 1 to 6 of a seven-slot array; slot 0 is the root.
        VIEWS_WITH_IDS.put(R.id.ivIllustration, 6);
    }
    // views
    private final FrameLayout rootLayout;

    private long pendingFlags = -1L;

    public ReviewDialogBinding(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 7, INCLUDED_LAYOUTS, VIEWS_WITH_IDS));
    }

    private ReviewDialogBinding(DataBindingComponent bindingComponent, View root,
                                final Object[] boundValues) {
        // The arguments follow the superclass's parameter order, not slot order: close icon 2,
        // card 1, illustration 6, rating bar 5, message 4, title 3. Swapping two entries of the
        // same type still compiles but stores the wrong view.
        super(bindingComponent, root, 0
                , (AppCompatImageView) boundValues[2]
                , (ConstraintLayout) boundValues[1]
                , (AppCompatImageView) boundValues[6]
                , (RatingBar) boundValues[5]
                , (AppCompatTextView) boundValues[4]
                , (AppCompatTextView) boundValues[3]
        );
        this.rootLayout = (FrameLayout) boundValues[0];
        this.rootLayout.setTag(null);
        this.setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
                // One bit suffices without variables. Calling invalidateAll in the constructor
                // replaces the initial -1, and hasPendingBindings stays true until the first pass.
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
