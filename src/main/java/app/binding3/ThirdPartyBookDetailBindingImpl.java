/*
 * Binds a book detail layout that contains an included layout: three clickable views forward to
 * view model actions through IndexedClickListener ids. invalidateAll, hasPendingBindings,
 * setLifecycleOwner and executeBindings each also act on downloadBinding, so the included layout
 * keeps in step with its parent. Only the full-rebind bit 0x4 selects view work here: the
 * listeners are attached once and no view model data is read.
 */
package app.binding3;

import android.util.SparseIntArray;
import android.view.View;

import androidx.lifecycle.LifecycleOwner;

import com.solviria.app.R;

import app.binding.click.IndexedClickListener;
import app.ui.binding.ViewBindings;

/**
 * Bits of mDirtyFlags: 0x1 is set when slot 0 reports a change, 0x2 on setViewModel and 0x4 on
 * invalidateAll.
 */
public class ThirdPartyBookDetailBindingImpl extends ThirdPartyBookDetailBinding implements IndexedClickListener.ClickCallback {

    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    private static final SparseIntArray sViewsWithIds;
    static {
        // Sized 9 like the bindings array. The include sits under the view in slot 0, and its
        // binding is put in slot 4.
        sIncludes = new androidx.databinding.ViewDataBinding.IncludedLayouts(9);
        sIncludes.setIncludes(0, 
            new String[] {"include_third_party_book_load_timeout"},
            new int[] {4},
            new int[] {R.layout.include_third_party_book_load_timeout});
        // Slots 5 to 8 are found by view id.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.contentLayout, 5);
        sViewsWithIds.put(R.id.progressBar, 6);
        sViewsWithIds.put(R.id.webView, 7);
        sViewsWithIds.put(R.id.bottomContainer, 8);
    }
    // views
    private final androidx.constraintlayout.widget.ConstraintLayout bottomContainer;
    // listeners
    private final android.view.View.OnClickListener clickListener2;
    private final android.view.View.OnClickListener clickListener3;
    private final android.view.View.OnClickListener clickListener1;

    /**
     * mapBindings returns 9 entries, slots 0 to 8, including the included layout's binding at slot
     * 4.
     */
    public ThirdPartyBookDetailBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, androidx.databinding.ViewDataBinding.mapBindings(bindingComponent, root, 9, sIncludes, sViewsWithIds));
    }
    private ThirdPartyBookDetailBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // One local field is observed, slot 0, which onFieldChange treats as the included timeout
        // binding.
        super(bindingComponent, root, 1
            , (android.widget.LinearLayout) bindings[8]
            , (androidx.appcompat.widget.AppCompatImageView) bindings[1]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[5]
            , (com.solviria.app.page.book.detail.thirdparty.widget.ThirdPartyDownloadAddView) bindings[3]
            , (app.binding3.ItemIconTextBinding) bindings[4]
            , (com.google.android.material.button.MaterialButton) bindings[2]
            , (android.widget.ProgressBar) bindings[6]
            , (android.webkit.WebView) bindings[7]
            );
        this.image.setTag(null);
        this.downloadAddView.setTag(null);
        // setContainedBinding links the included binding to this one, so its rebind requests go
        // through this binding.
        setContainedBinding(this.downloadBinding);
        // Slot 0 is the view the include is placed under.
        this.bottomContainer = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        this.bottomContainer.setTag(null);
        this.downloadButton.setTag(null);
        setRootTag(root);
        // listeners
        this.clickListener2 = new app.binding.click.IndexedClickListener(this, 2);
        this.clickListener3 = new app.binding.click.IndexedClickListener(this, 3);
        this.clickListener1 = new app.binding.click.IndexedClickListener(this, 1);
        // invalidateAll runs after every listener exists, so the first full pass installs non-null
        // listeners.
        invalidateAll();
    }

    /**
     * Assigning 0x4 replaces any pending 0x1 or 0x2, which need no extra work since 0x4 already
     * covers everything a pass does here. The included binding is invalidated as well.
     */
    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x4L;
        }
        downloadBinding.invalidateAll();
        requestRebind();
    }

    /**
     * Pending work in the included binding counts as pending here too.
     */
    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        if (downloadBinding.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    /**
     * Slot 0 is the only observed field; every other slot returns false.
     */
    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                return onChangeTimeoutState((app.binding3.ItemIconTextBinding) object, fieldId);
        }
        return false;
    }
    /**
     * Sets 0x1 for fieldId 0 only. No mask in executeBindings contains 0x1, so a pass with only
     * this bit just runs the included binding.
     */
    private boolean onChangeTimeoutState(app.binding3.ItemIconTextBinding TimeoutState, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }

    /**
     * Forwards the owner so LiveData inside the included binding is observed with the same
     * lifecycle.
     */
    @Override
    public void setLifecycleOwner(LifecycleOwner lifecycleOwner) {
        super.setLifecycleOwner(lifecycleOwner);
        downloadBinding.setLifecycleOwner(lifecycleOwner);
    }
    /**
     * Takes only variable id 72; other ids return false and the value is ignored.
     */
    @Override
    public boolean setVariable(int variableId, Object variable)  {
        boolean variableSet = true;
        if (72 == variableId) {
            setViewModel((com.solviria.app.page.book.detail.thirdparty.ThirdPartyBookDetailViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    /**
     * Clicks read this.viewModel when they happen, so the next click uses a new view model without
     * reattaching listeners.
     */
    public void setViewModel(com.solviria.app.page.book.detail.thirdparty.ThirdPartyBookDetailViewModel ViewModel) {
        this.viewModel = ViewModel;
        synchronized(this) {
            // 0x2 marks a view model change. executeBindings reads no view model data, so this bit
            // only triggers a pass.
            mDirtyFlags |= 0x2L;
        }
        // Notifies observers under the same id 72 that setVariable checks.
        notifyPropertyChanged(72);
        super.requestRebind();
    }

    /**
     * Example: the constructor leaves 0x4, so the first pass attaches the three listeners. Later
     * passes with only 0x1 or 0x2 skip them and go straight to the included binding.
     */
    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            // Taking and clearing the bits under the lock keeps any bit set mid-pass for the next
            // pass.
            mDirtyFlags = 0;
        }
        if ((dirtyFlags & 0x4L) != 0) {

            // Source ids are image 1, downloadButton 2 and downloadAddView 3, matching the cases
            // in onItemClick.
            ViewBindings.setClickListener(this.image, this.clickListener1);
            ViewBindings.setClickListener(this.downloadAddView, this.clickListener3);
            ViewBindings.setClickListener(this.downloadButton, this.clickListener2);
        }
        // Runs the included binding's own pass after this one's.
        androidx.databinding.ViewDataBinding.executeBindingsOn(downloadBinding);
    }

    /**
     * Dispatches on the listener's id. Each case skips the call when the view model is null, and
     * unknown ids do nothing.
     */
    @Override
    public final void onItemClick(int sourceId, android.view.View callbackArg_0) {
        switch(sourceId) {
            case 1: {
                com.solviria.app.page.book.detail.thirdparty.ThirdPartyBookDetailViewModel viewModel = this.viewModel;
                boolean viewModelJavaLangObjectNull = false;



                viewModelJavaLangObjectNull = (viewModel) != (null);
                if (viewModelJavaLangObjectNull) {




                    viewModel.onClickCloseBtn();
                }
                break;
            }
            case 2: {
                com.solviria.app.page.book.detail.BaseBookDetailViewModel viewModel = this.viewModel;
                boolean viewModelJavaLangObjectNull = false;



                viewModelJavaLangObjectNull = (viewModel) != (null);
                if (viewModelJavaLangObjectNull) {




                    viewModel.onMoreEditionsClick();
                }
                break;
            }
            case 3: {
                com.solviria.app.page.book.detail.thirdparty.ThirdPartyBookDetailViewModel viewModel = this.viewModel;
                boolean viewModelJavaLangObjectNull = false;



                viewModelJavaLangObjectNull = (viewModel) != (null);
                if (viewModelJavaLangObjectNull) {




                    viewModel.onClickDownloadAddView();
                }
                break;
            }
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
