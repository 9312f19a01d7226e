/*
 * Binds the loading screen layout to a BookLoadingViewModel and turns a tap on its button into a
 * cancelLoading call. The constructor maps the layout into three view slots, hands the animation
 * view and the button to the base class, creates an IndexedClickListener that calls back into
 * onItemClick, and finally calls invalidateAll. Rebinds are driven by a bit mask: 0x1 marks a new
 * model and 0x2 marks a full invalidation. executeBindings attaches the click listener only when
 * 0x2 is set.
 */
package app.binding3;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import app.binding.click.IndexedClickListener;
import app.ui.binding.ViewBindings;
import com.airbnb.lottie.LottieAnimationView;
import com.google.android.material.button.MaterialButton;
import com.solviria.app.R;
import com.solviria.app.page.book.loading.BookLoadingViewModel;

public class BookLoadingBinding extends BookLoadingBaseBinding implements IndexedClickListener.ClickCallback {

    private static final ViewDataBinding.IncludedLayouts includes = null;
    private static final SparseIntArray viewsWithIds;
    static {

        viewsWithIds = new SparseIntArray();
        // Only the animation view is found by id, in slot 2. Slot 0 (the root) and slot 1 (the
        // button) are filled from their binding tags, which the constructor then clears.
        viewsWithIds.put(R.id.animationView, 2);
    }


    private final LinearLayout rootLayout;
    private final android.view.View.OnClickListener clickListener;

    /**
     * Starting at -1 sets every bit, so a bind is pending until the first executeBindings clears
     * the mask.
     */
    private long dirtyFlags = -1;

    public BookLoadingBinding(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root,
                ViewDataBinding.mapBindings(bindingComponent, root, 3, includes, viewsWithIds));
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            dirtyFlags = (long) 2;
        }
        requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        boolean variableSet = true;
        if (13 == variableId) {
            setModel((BookLoadingViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    /**
     * Sets only bit 0x1, which executeBindings never tests, so a new model changes no view. It
     * matters because onItemClick reads this.viewModel when the tap happens.
     */
    public void setModel(BookLoadingViewModel Model) {
        this.viewModel = Model;
        synchronized (this) {
            dirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(13);
        super.requestRebind();
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized (this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
        // Bit 0x2 comes from invalidateAll and from the initial -1. The listener is therefore
        // attached on the first bind and after any later invalidateAll, but not after setModel
        // alone.
        if ((dirtyFlags & 0x2L) != 0) {

            ViewBindings.setClickListener(this.button, this.clickListener);
        }
    }

    @Override
    public final void onItemClick(int IndexedPosition, android.view.View IndexedModelView) {
        // The model is read when the tap happens. A tap before setModel, or after setting a null
        // model, does nothing.
        BookLoadingViewModel viewModel = this.viewModel;
        if (viewModel != null) {
            viewModel.cancelLoading();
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

    private BookLoadingBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
                , (LottieAnimationView) bindings[2]
                , (MaterialButton) bindings[1]
        );
        this.button.setTag(null);
        this.rootLayout = (LinearLayout) bindings[0];
        this.rootLayout.setTag(null);
        setRootTag(root);
        this.clickListener = new IndexedClickListener(this, 1);
        // Runs after the listener exists, because the bind it schedules attaches
        // this.clickListener to the button.
        invalidateAll();
    }
}
