/*
 * Attaches click handling for three text actions that forward to a HomeViewModel: mActionOneView
 * imports from files, textView imports from PC and mActionTwoView imports text. Nothing is bound
 * from the model to the views. executeBindings only installs the three IndexedClickListener
 * instances on the full bind marked by bit 0x2, and each click reads mViewModel at that moment.
 */
package app.binding3;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.solviria.app.page.home.HomeViewModel;

import app.ui.binding.ViewBindings;
import app.binding.click.IndexedClickListener;

public class HomeActionsBinding extends HomeTextBinding implements IndexedClickListener.ClickCallback  {

    private static final ViewDataBinding.IncludedLayouts INCLUDE_NONE = null;
    /**
     * With no id map, mapBindings finds all four slots through binding tags: 0 is the root, 1 and
     * 3 are the action views, and 2 is the inherited textView.
     */
    private static final SparseIntArray VIEW_ID_MAP = null;
    private final LinearLayout mRootLayout;
    private final AppCompatTextView mActionOneView;
    private final AppCompatTextView mActionTwoView;
    // listeners
    private final android.view.View.OnClickListener mCallback2;
    private final android.view.View.OnClickListener mCallback3;
    private final android.view.View.OnClickListener mCallback1;

    public HomeActionsBinding(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 4, INCLUDE_NONE, VIEW_ID_MAP));
    }

    /**
     * No observable fields exist, so this always reports no change.
     */
    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
        }
        return false;
    }

    private long mDirtyFlags = -1;

    private HomeActionsBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (AppCompatTextView) bindings[2]
            );
        this.textView.setTag(null);
        this.mRootLayout = (LinearLayout) bindings[0];
        this.mRootLayout.setTag(null);
        this.mActionOneView = (AppCompatTextView) bindings[1];
        this.mActionOneView.setTag(null);
        this.mActionTwoView = (AppCompatTextView) bindings[3];
        this.mActionTwoView.setTag(null);
        setRootTag(root);
        // listeners
        mCallback2 = new IndexedClickListener(this, 2);
        mCallback3 = new IndexedClickListener(this, 3);
        // Index 1 goes to mActionOneView, 2 to textView and 3 to mActionTwoView; onItemClick maps
        // the same numbers to the import actions.
        mCallback1 = new IndexedClickListener(this, 1);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variableValue) {
        // Only id 32 is accepted and cast to HomeViewModel; any other id returns false.
        boolean variableSet = true;
        if (32 == variableId) {
            setViewModel((HomeViewModel) variableValue);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public final void onItemClick(int sourceId, android.view.View callbackArg_0) {
        // Does nothing while mViewModel is null, and ignores indexes other than 1 to 3.
        if (sourceId == 1) {
            HomeViewModel viewModel = mViewModel;
            if (viewModel != null) {
                viewModel.onImportFromFilesClick();
            }
        } else if (sourceId == 2) {
            HomeViewModel viewModel = mViewModel;
            if (viewModel != null) {
                viewModel.onImportFromPcClick();
            }
        } else if (sourceId == 3) {
            HomeViewModel viewModel = mViewModel;
            if (viewModel != null) {
                viewModel.onImportTextClick();
            }
        }
    }

    @Override
    public void setViewModel(HomeViewModel ViewModel) {
        // Bit 0x1 has no branch in executeBindings, so a new model changes no view; it still takes
        // effect because the listeners look up mViewModel on each click.
        this.mViewModel = ViewModel;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(32);
        super.requestRebind();
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Copies and clears the flags under the lock, so a later invalidateAll sets 0x2 again and
        // reattaches the listeners.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // listeners are only attached on the initial bind
        if ((dirtyFlags & 0x2L) != 0) {
            ViewBindings.setClickListener(this.textView, mCallback2);
            ViewBindings.setClickListener(this.mActionOneView, mCallback1);
            ViewBindings.setClickListener(this.mActionTwoView, mCallback3);
        }
    }
}
