/*
 * Binds one web import transfer row from a WebImportTransferUiState. The row shows the file name
 * and metadata text, the progress value and visibility, and the visibility of two status icons.
 * setViewModel ORs 0x1 into the dirty flags and invalidateAll sets 0x2. executeBindings reads
 * every value from the state, or uses empty defaults when the state is null, and applies them all
 * in one block whenever either bit is set.
 */
package app.binding3;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.Barrier;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import app.image.source.TextSpec;
import app.transfer.ui.WebImportTransferUiState;
import app.ui.binding.ViewBindings;

public class FileStatusItemBinding extends WebImportTransferBinding {
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // ivFile and barrierFileStatusEnd are found by id rather than by binding tag. They fill
        // slots 6 and 7 of the eight-slot array.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(com.solviria.app.R.id.ivFile, 6);
        sViewsWithIds.put(com.solviria.app.R.id.barrierFileStatusEnd, 7);
    }
    // views
    private final FrameLayout container;

    // bit 0: viewModel changed, bit 1: full rebind
    private long mDirtyFlags = -1;
    public FileStatusItemBinding(DataBindingComponent bindingComponent, View root) {
        // Eight slots: the root container in slot 0, the tagged views in 1 to 5, and the two views
        // found by id in 6 and 7.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 8, sIncludes, sViewsWithIds));
    }
    private FileStatusItemBinding(
            DataBindingComponent bindingComponent,
             View root,
             Object[] bindings) {
        super(bindingComponent, root, 0
            , (Barrier) bindings[7]
            , (AppCompatImageView) bindings[3]
            , (AppCompatImageView) bindings[6]
            , (AppCompatImageView) bindings[2]
            , (ProgressBar) bindings[5]
            , (AppCompatTextView) bindings[4]
            , (AppCompatTextView) bindings[1]
        );
        // Only tagged views get their tags cleared; the image and barrier found by id are left as
        // they are.
        this.iconFirst.setTag(null);
        this.iconThird.setTag(null);
        this.container = (FrameLayout) bindings[0];
        this.container.setTag(null);
        this.progress.setTag(null);
        this.titleText.setTag(null);
        this.textView.setTag(null);
        setRootTag(root);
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
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable)  {
        boolean variableSet;
        // 73 is the only id accepted here, the same one setViewModel notifies with; other ids
        // return false.
        if (73 == variableId) {
            setViewModel((WebImportTransferUiState) variable);
            variableSet = true;
        } else {
            variableSet = false;
        }
        return variableSet;
    }

    /**
     * Overrides a setter declared by the base class, so callers holding the base type reach this
     * dirty-flag logic.
     */
    @Override
    public void setViewModel(WebImportTransferUiState ViewModel) {
        this.mViewModel = ViewModel;
        synchronized (this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(73);
        super.requestRebind();
    }

    @Override
    protected void executeBindings() {
        long localDirtyFlags = 0;
        synchronized(this) {
            localDirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        WebImportTransferUiState viewModel = this.mViewModel;
        // Nonzero for a state change, a full rebind or both. Example: the constructor leaves 0x2
        // and a later setViewModel adds 0x1, giving 0x3 and one pass that binds everything.
        long viewModelDirtyFlags = localDirtyFlags & 0x3L;
        boolean iconFirstVisible = false;
        CharSequence titleTextValue = null;
        CharSequence messageTextValue = null;
        boolean progressVisible;
        boolean iconThirdVisible;
        int progressValue;
        if (viewModelDirtyFlags != 0) {
            TextSpec titleSpec;
            TextSpec messageSpec;
            // A null state yields progress 0, both icons and the progress bar hidden, and null
            // texts, so a cleared row shows nothing stale.
            if (viewModel != null) {
                titleSpec = viewModel.getFileName();
                messageSpec = viewModel.getFileMeta();
                progressVisible = viewModel.getShowProgress();
                iconThirdVisible = viewModel.getShowFailedIcon();
                iconFirstVisible = viewModel.getShowSuccessIcon();
                progressValue = viewModel.getProgress();
            } else {
                progressValue = 0;
                progressVisible = false;
                iconThirdVisible = false;
                iconFirstVisible = false;
                titleSpec = null;
                messageSpec = null;
            }
            // Text specs are resolved against the root view's context at bind time, so the strings
            // follow that context's resources.
            titleTextValue = titleSpec != null ? titleSpec.resolve(getRoot().getContext()) : null;
            if (messageSpec != null) {
                messageTextValue = messageSpec.resolve(getRoot().getContext());
            }
        } else {
            // These defaults only satisfy definite assignment; with no dirty bits the apply block
            // below is skipped and they are never used.
            progressValue = 0;
            progressVisible = false;
            iconThirdVisible = false;
        }
        // Every view here depends on the state, so there is no separate full-rebind block; a pass
        // with only 0x2 still writes the null-state defaults.
        if (viewModelDirtyFlags != 0) {
            ViewBindings.setVisible(this.iconFirst, iconFirstVisible);
            ViewBindings.setVisible(this.iconThird, iconThirdVisible);
            // The progress value is written even when the bar is being hidden, so it is already
            // current when the bar becomes visible.
            this.progress.setProgress(progressValue);
            ViewBindings.setVisible(this.progress, progressVisible);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.titleText, titleTextValue);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.textView, messageTextValue);
        }
    }
}
