/*
 * Binds a BookSourceCaptureUiState, kept in mPresenter, to a dialog with a loading area, a
 * capture-count text field, two icon buttons that increase and decrease the count, and close,
 * reset and confirm buttons. Every listener is an IndexedClickListener or IndexedTextWatcher built
 * with this binding and a fixed index. Events come back through onItemClick and onTextChanged,
 * which dispatch by that index to the state. executeBindings reads the counts and flags from the
 * state and applies text, visibility, enabled state and alpha to the views. Bit 0x1 marks a new
 * state, and bit 0x2 marks the full bind that also attaches the listeners.
 */
package app.binding3;

import android.text.Editable;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.solviria.app.R;
import com.solviria.app.core.uicommon.keyboard.KeyboardAwareLinearLayout;

import app.ui.binding.ViewBindings;
import app.search.state.BookSourceCaptureUiState;
import app.binding.click.IndexedClickListener;
import app.binding.click.IndexedTextWatcher;

public class BookSourceBinding extends CommentInputBinding implements IndexedClickListener.ClickCallback, IndexedTextWatcher.TextChangeCallback  {

    private static final ViewDataBinding.IncludedLayouts INCLUDE_NONE = null;
    private static final SparseIntArray VIEW_ID_MAP;

    static {
        // mapBindings fills an 18-slot array; these id-only views go to slots 11 to 17, while
        // slots 0 to 10 hold the tagged views that the constructor casts and clears.
        VIEW_ID_MAP = new SparseIntArray();
        VIEW_ID_MAP.put(R.id.loadingView, 11);
        VIEW_ID_MAP.put(R.id.blankView, 12);
        VIEW_ID_MAP.put(R.id.dialogCardView, 13);
        VIEW_ID_MAP.put(R.id.keyboardAwareLinearLayout, 14);
        VIEW_ID_MAP.put(R.id.bookSourceRecyclerView, 15);
        VIEW_ID_MAP.put(R.id.captureCountLabel, 16);
        VIEW_ID_MAP.put(R.id.captureCountLayout, 17);
    }
    private final LinearLayout mRootLayout;
    private final FrameLayout mLoadingContainer;
    private final LinearLayout mCaptureCountLayout;
    private final FrameLayout mSaveButtonContainer;
    private final AppCompatImageView mSaveIcon;
    private final FrameLayout mCancelButtonContainer;
    private final AppCompatImageView mCancelIcon;
    // listeners
    private final android.view.View.OnClickListener mCallback4;
    private final android.view.View.OnClickListener mCallback2;
    private final android.view.View.OnClickListener mCallback5;
    private final androidx.databinding.adapters.TextViewBindingAdapter.AfterTextChanged mTextWatcher;
    private final android.view.View.OnClickListener mCallback1;
    private final android.view.View.OnClickListener mCallback6;

    public BookSourceBinding(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 18, INCLUDE_NONE, VIEW_ID_MAP));
    }

    /**
     * No observable fields are tracked (local field count 0), so this always reports no change.
     */
    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
        }
        return false;
    }

    private long mDirtyFlags = -1;

    private BookSourceBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (View) bindings[12]
            , (RecyclerView) bindings[15]
            , (AppCompatEditText) bindings[6]
            , (AppCompatTextView) bindings[16]
            , (LinearLayout) bindings[17]
            , (MaterialButton) bindings[10]
            , (MaterialCardView) bindings[13]
            , (FrameLayout) bindings[1]
            , (KeyboardAwareLinearLayout) bindings[14]
            , (View) bindings[11]
            , (MaterialButton) bindings[9]
            );
        this.inputView.setTag(null);
        this.sendButton.setTag(null);
        this.frameLayout.setTag(null);
        this.mRootLayout = (LinearLayout) bindings[0];
        this.mRootLayout.setTag(null);
        this.mLoadingContainer = (FrameLayout) bindings[2];
        this.mLoadingContainer.setTag(null);
        this.mCaptureCountLayout = (LinearLayout) bindings[3];
        this.mCaptureCountLayout.setTag(null);
        this.mSaveButtonContainer = (FrameLayout) bindings[4];
        this.mSaveButtonContainer.setTag(null);
        this.mSaveIcon = (AppCompatImageView) bindings[5];
        this.mSaveIcon.setTag(null);
        this.mCancelButtonContainer = (FrameLayout) bindings[7];
        this.mCancelButtonContainer.setTag(null);
        this.mCancelIcon = (AppCompatImageView) bindings[8];
        this.mCancelIcon.setTag(null);
        this.cancelButton.setTag(null);
        setRootTag(root);
        // listeners
        mCallback4 = new IndexedClickListener(this, 4);
        mCallback2 = new IndexedClickListener(this, 2);
        mCallback5 = new IndexedClickListener(this, 5);
        mTextWatcher = new IndexedTextWatcher(this, 3);
        mCallback1 = new IndexedClickListener(this, 1);
        mCallback6 = new IndexedClickListener(this, 6);
        // Leaves 0x2 set, so the first bind both applies the state and attaches the listeners.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        // 0x2 is set only here, so listeners are attached on the first bind and again after any
        // later invalidateAll, but not on a plain state change.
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
        // Only id 15 is accepted and cast to BookSourceCaptureUiState; other ids return false and
        // leave the state untouched.
        boolean variableSet = true;
        if (15 == variableId) {
            setViewModel((BookSourceCaptureUiState) variableValue);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public final void onItemClick(int sourceId, android.view.View callbackArg_0) {
        // Each branch reads mPresenter once into a local and does nothing while it is null, so
        // clicks before setViewModel are dropped; an index without a branch, such as 3, is
        // ignored.
        if (sourceId == 1) {
            BookSourceCaptureUiState viewModel = mPresenter;
            if (viewModel != null) {
                viewModel.onClickClose();
            }
        } else if (sourceId == 2) {
            BookSourceCaptureUiState viewModel = mPresenter;
            if (viewModel != null) {
                viewModel.onClickIncrease();
            }
        } else if (sourceId == 4) {
            BookSourceCaptureUiState viewModel = mPresenter;
            if (viewModel != null) {
                viewModel.onClickDecrease();
            }
        } else if (sourceId == 5) {
            BookSourceCaptureUiState viewModel = mPresenter;
            if (viewModel != null) {
                viewModel.onClickReset();
            }
        } else if (sourceId == 6) {
            BookSourceCaptureUiState viewModel = mPresenter;
            if (viewModel != null) {
                viewModel.onClickConfirm();
            }
        }
    }

    @Override
    public final void onTextChanged(int sourceId, Editable callbackArg_0 ) {
        // The index is not checked because mTextWatcher is the only watcher; the Editable itself
        // is handed to the state once the text has changed.
        BookSourceCaptureUiState viewModel = mPresenter;
        if (viewModel != null) {
            viewModel.onCaptureCountTextChanged(callbackArg_0);
        }
    }

    public void setViewModel(BookSourceCaptureUiState ViewModel) {
        // Clicks and text changes read mPresenter when they fire, so a replaced state receives
        // them without reattaching listeners; the 0x1 bit makes the next bind refresh every view.
        this.mPresenter = ViewModel;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(15);
        super.requestRebind();
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        BookSourceCaptureUiState viewModel = mPresenter;
        // Both bits lead to the same reads, so the first bind and a state change refresh the same
        // views.
        long stateFlags = dirtyFlags & 0x3L;
        boolean canIncrease = false;
        boolean loadingVisible = false;
        boolean canDecrease;
        boolean dialogHasContent;
        float decreaseAlpha;
        float increaseAlpha;
        boolean increaseEnabled;
        String captureCountText;
        if (stateFlags != 0) {
            if (viewModel != null) {
                canIncrease = viewModel.getCanIncrease();
                captureCountText = viewModel.getCaptureCountText();
                canDecrease = viewModel.getCanDecrease();
                dialogHasContent = viewModel.getDialogHasContent();
            } else {
                // With a null state both buttons end up disabled and dimmed to 0.4, the count text
                // is set to null and the loading area is shown, since dialogHasContent falls back
                // to false.
                captureCountText = null;
                dialogHasContent = false;
                canDecrease = false;
            }
            if (stateFlags != 0) {
                dirtyFlags |= canIncrease ? 0x20L : 0x10L;
            }
            if ((dirtyFlags & 0x3L) != 0) {
                dirtyFlags |= canDecrease ? 0x8L : 0x4L;
            }
            // disabled buttons are dimmed
            decreaseAlpha = 0.4f;
            // Example: canIncrease true and canDecrease false give an increase alpha of 1.0 and a
            // decrease alpha of 0.4, and enable the save container while disabling the cancel
            // container.
            increaseAlpha = canIncrease ? 1.0f : 0.4f;
            if (canDecrease) {
                decreaseAlpha = 1.0f;
            }
            increaseEnabled = canIncrease;
            // Loading and the count layout are shown as opposites: when content is present, the
            // count layout is shown and loading is hidden.
            loadingVisible = !dialogHasContent;
        } else {
            // These fallback values never reach the views, because the apply step below checks the
            // same 0x3 mask.
            increaseAlpha = 0.0f;
            captureCountText = null;
            dialogHasContent = false;
            increaseEnabled = false;
            canDecrease = false;
            decreaseAlpha = 0.0f;
        }

        if ((dirtyFlags & 0x3L) != 0) {
            ViewBindings.setTextIfChanged(this.inputView, captureCountText);
            ViewBindings.setVisible(this.mLoadingContainer, loadingVisible);
            ViewBindings.setVisible(this.mCaptureCountLayout, dialogHasContent);
            this.mSaveButtonContainer.setEnabled(increaseEnabled);
            this.mCancelButtonContainer.setEnabled(canDecrease);
            // setAlpha exists only from API level 11, hence the runtime check.
            if (ViewDataBinding.getBuildSdkInt() >= 11) {
                this.mSaveIcon.setAlpha(increaseAlpha);
                this.mCancelIcon.setAlpha(decreaseAlpha);
            }
        }
        // listeners are only attached on the initial bind
        if ((dirtyFlags & 0x2L) != 0) {
            // Only the after-text-changed callback is installed; the before, on-change and
            // inverse-binding slots are passed as null.
            androidx.databinding.adapters.TextViewBindingAdapter.setTextWatcher(this.inputView, null, null, mTextWatcher, null);
            ViewBindings.setClickListener(this.sendButton, mCallback6);
            ViewBindings.setClickListener(this.frameLayout, mCallback1);
            this.mSaveButtonContainer.setOnClickListener(mCallback2);
            this.mCancelButtonContainer.setOnClickListener(mCallback4);
            ViewBindings.setClickListener(this.cancelButton, mCallback5);
        }
    }
}
