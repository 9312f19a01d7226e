/*
 * Binds the web book detail screen, where the only dynamic parts are a retry click on a card and
 * an included header layout bound as errorView. The view model is stored for the click handler and
 * not read while binding. executeBindings attaches the shared click listener on a full invalidate,
 * then runs the included binding's pending work. invalidateAll, hasPendingBindings and
 * setLifecycleOwner each forward to errorView, so the two bindings refresh and observe as one.
 */
package app.binding3;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.lifecycle.LifecycleOwner;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.binding.ViewBindings;
import app.binding.click.IndexedClickListener;

import com.google.android.material.card.MaterialCardView;
import com.solviria.app.R;
import com.solviria.app.page.book.detail.web.WebBookDetailViewModel;

public class WebBookDetailBindingImpl extends WebBookDetailBinding implements IndexedClickListener.ClickCallback {

    private static final ViewDataBinding.IncludedLayouts includes;
    private static final SparseIntArray sViewsWithIds;

    private final ConstraintLayout constraintRoot;
    private final LinearLayout linearRoot;
    private final MaterialCardView cardRoot;
    private final View.OnClickListener clickCallback;
    // bit 1: header binding, bit 2: view model, bit 4: invalidate all
    private long mDirtyFlags;

    static {
        includes = new ViewDataBinding.IncludedLayouts(7);
        // View slot 1, the LinearLayout, includes item_web_book_detail_header, whose binding goes
        // into slot 3.
        includes.setIncludes(1, new String[] {"item_web_book_detail_header"}, new int[] {3}, new int[] {R.layout.item_web_book_detail_header});
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.detailScrollView, 4);
        sViewsWithIds.put(R.id.sourceRecyclerView, 5);
        sViewsWithIds.put(R.id.backContainer, 6);
    }

    public WebBookDetailBindingImpl(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 7, includes, sViewsWithIds));
    }

    private WebBookDetailBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Local field count 1 gives slot 0, which onFieldChange treats as the header binding.
        super(bindingComponent, root, 1, (FrameLayout) bindings[6], (ItemWebBookDetailHeaderBinding) bindings[3], (NestedScrollView) bindings[4], (RecyclerView) bindings[5]);
        mDirtyFlags = -1L;

        // Makes this binding the container of errorView, so the included binding's rebind requests
        // are routed through this one.
        setContainedBinding(this.errorView);
        this.constraintRoot = (ConstraintLayout) bindings[0];
        this.constraintRoot.setTag(null);
        this.linearRoot = (LinearLayout) bindings[1];
        this.linearRoot.setTag(null);
        this.cardRoot = (MaterialCardView) bindings[2];
        this.cardRoot.setTag(null);
        setRootTag(root);
        // Shared listener created with index 1 that reports clicks to onItemClick.
        this.clickCallback = new IndexedClickListener(this, 1);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            mDirtyFlags = 4L;
        }

        // The included binding is invalidated too, so a full rebind also refreshes the header
        // layout.
        this.errorView.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }

        // Pending work in errorView counts as pending here, because executeBindings is what runs
        // it.
        if (errorView.hasPendingBindings()) return true;

        return false;
    }


    @Override
    public void setLifecycleOwner(@androidx.annotation.Nullable LifecycleOwner lifecycleOwner) {
        super.setLifecycleOwner(lifecycleOwner);

        // Forwarded so the included layout's lifecycle-aware observations follow the same owner.
        this.errorView.setLifecycleOwner(lifecycleOwner);
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0:
                return onHeaderChanged((ItemWebBookDetailHeaderBinding) object, fieldId);
        }

        return false;
    }

    private boolean onHeaderChanged(@androidx.annotation.Nullable ItemWebBookDetailHeaderBinding identifier, int fieldId) {
        // Field id 0 is the all-properties id; any other id is ignored and returns false.
        if (fieldId == 0) {
            synchronized (this) {
                mDirtyFlags |= 0x1L;
            }
            return true;
        }

        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variableValue) {
        boolean variableSet = true;
        switch (variableId) {
            case 79: {
                setViewModel((WebBookDetailViewModel) variableValue);
                break;
            }
            default: {
                variableSet = false;
            }
        }

        return variableSet;
    }

    public void setViewModel(@androidx.annotation.Nullable WebBookDetailViewModel viewModel) {
        this.viewModel = viewModel;

        synchronized (this) {
            mDirtyFlags |= 2L;
        }

        // Property id 79 is the same id that setVariable accepts for the view model.
        notifyPropertyChanged(79);
        super.requestRebind();
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;

        synchronized (this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }

        // Runs only on bit 4, so the listener is set after construction or invalidateAll and not
        // after setViewModel alone (flags 2).
        if ((dirtyFlags & 4) != 0) {
            ViewBindings.setClickListener(this.cardRoot, this.clickCallback);
        }

        // Runs the included binding's own pending bindings on every pass, even when this binding
        // had nothing dirty.
        ViewDataBinding.executeBindingsOn(errorView);
    }

    @Override
    public final void onItemClick(int index, View view) {
        // The field is read at click time, so a view model set later is used without a rebind;
        // with none set, the click does nothing.
        WebBookDetailViewModel viewModel = this.viewModel;

        if (viewModel != null) {
            viewModel.retry();
        }
    }
}
