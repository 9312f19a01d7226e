/*
 * Binds the home screen's empty state, where clicking the card asks the HomeViewModel to import
 * from files. setViewModel records the model and requests a rebind. executeBindings acts only on
 * bit 0x2 from invalidateAll, so the listener is attached once and the model is read only at click
 * time.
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
import com.solviria.app.page.home.HomeViewModel;

import app.binding.click.IndexedClickListener;
import app.ui.binding.ViewBindings;

public class HomeEmptyStateBinding extends HomeEmptyStateBindingBase implements IndexedClickListener.ClickCallback {

    private static final IncludedLayouts includedLayouts;

    private static final SparseIntArray viewIdMap;

    static {
        includedLayouts = null;
        viewIdMap = new SparseIntArray();
        // Only the description is mapped by id, to slot 2; slots 0 and 1 are filled by mapBindings
        // without the map.
        viewIdMap.put(R.id.tvEmptyDes, 2);
    }

    private final View.OnClickListener clickCallback;

    public HomeEmptyStateBinding(DataBindingComponent bindingComponent, View root) {
        // 3 covers slots 0 through 2.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 3, includedLayouts,
                viewIdMap));
    }

    private HomeEmptyStateBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0, (MaterialCardView) bindings[1]
                , (LinearLayout) bindings[0]
                , (AppCompatTextView) bindings[2]
                );
        this.card.setTag(null);
        this.emptyContainer.setTag(null);
        setRootTag(root);
        // The 1 is the index handed back to onItemClick, which ignores it.
        clickCallback = new IndexedClickListener(this, 1);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // 0x2 is the bit executeBindings checks before attaching the card click.
            mDirtyFlags = 0x2L;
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
        boolean variableSet = true;
        // Only variable id 32 is accepted; others return false.
        if (32 == variableId) {
            setViewModel((HomeViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    public final void onItemClick(int index, View view) {
        // localize variables for thread safety
        boolean viewModelJavaLangObjectNull = false;
        // Reads the field once so the check and the call see the same model; with no model a click
        // does nothing.
        HomeViewModel viewModel = this.viewModel;

        viewModelJavaLangObjectNull = (viewModel) != (null);
        if (viewModelJavaLangObjectNull) {
            viewModel.onImportFromFilesClick();
        }
    }

    @Override
    public void setViewModel(HomeViewModel ViewModel) {
        this.viewModel = ViewModel;
        synchronized (this) {
            // executeBindings never tests 0x1, so a new model triggers a pass that changes no
            // view.
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(32);
        super.requestRebind();
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized (this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // Runs only when 0x2 was set by invalidateAll.
        if ((dirtyFlags & 0x2L) != 0) {
            ViewBindings.setClickListener(this.card, this.clickCallback);
        }
    }

    private  long mDirtyFlags = 0xffffffffffffffffL;
}
