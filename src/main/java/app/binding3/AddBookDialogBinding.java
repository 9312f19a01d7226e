/*
 * Binds a book-info edit dialog to a HomeViewModel, whose edit-state LiveData decides whether
 * btnCancel is enabled, its alpha and the language text. setViewModel or a change of that LiveData
 * sets a dirty bit and requests a rebind. executeBindings takes and clears the bits under the
 * object lock, re-reads the LiveData, registers it again as local field 0 and writes the three
 * properties. Only one LiveData is observed, so every dirty bit leads to the same full pass.
 */
package app.binding3;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.lifecycle.LiveData;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.solviria.app.core.uicommon.edittext.ActionEditText;
import com.solviria.app.page.home.HomeViewModel;
import app.ui.state.ShowBookInfoEditDialogUiState;

public class AddBookDialogBinding extends DialogBookInfoEditBinding {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;

    /**
     * Maps view IDs to slots 3 to 16 of the array mapBindings returns; slots 0 to 2 are absent
     * here, so those views are found by their binding tags.
     */
    private static final SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(com.solviria.app.R.id.dialogCard, 3);
        sViewsWithIds.put(com.solviria.app.R.id.tvDialogTitle, 4);
        sViewsWithIds.put(com.solviria.app.R.id.tvTitleLabel, 5);
        sViewsWithIds.put(com.solviria.app.R.id.titleInputCard, 6);
        sViewsWithIds.put(com.solviria.app.R.id.etTitle, 7);
        sViewsWithIds.put(com.solviria.app.R.id.tvAuthorLabel, 8);
        sViewsWithIds.put(com.solviria.app.R.id.authorCard, 9);
        sViewsWithIds.put(com.solviria.app.R.id.etAuthor, 10);
        sViewsWithIds.put(com.solviria.app.R.id.tv_book_language_label, 11);
        sViewsWithIds.put(com.solviria.app.R.id.bookLanguageCard, 12);
        sViewsWithIds.put(com.solviria.app.R.id.iv_book_language_arrow, 13);
        sViewsWithIds.put(com.solviria.app.R.id.tvAddedLabel, 14);
        sViewsWithIds.put(com.solviria.app.R.id.tvAdded, 15);
        sViewsWithIds.put(com.solviria.app.R.id.btnCancel, 16);
    }
    // views
    private final FrameLayout rootFrame;

    /**
     * Dirty bits: 0x1 means the edit-state LiveData changed, 0x2 means the view model was
     * replaced, and 0x4 means invalidateAll requested a full rebind.
     */
    private long mDirtyFlags = -1L;

    public AddBookDialogBinding(
        DataBindingComponent bindingComponent,
        View root
    ) {
        // Seventeen slots cover indexes 0 to 16, the highest index in sViewsWithIds.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 17, sIncludes, sViewsWithIds));
    }

    private AddBookDialogBinding(
        DataBindingComponent bindingComponent,
        View root,
        Object[] bindings
    ) {
        // The 1 is the observed local-field count, matching the single LiveData registered at
        // index 0 in executeBindings.
        super(bindingComponent, root, 1, (MaterialCardView) bindings[9], (MaterialCardView) bindings[12], (MaterialButton) bindings[16],
            (MaterialButton) bindings[2], (MaterialCardView) bindings[3], (ActionEditText) bindings[10], (ActionEditText) bindings[7],
            (AppCompatImageView) bindings[13], (MaterialCardView) bindings[6], (AppCompatTextView) bindings[15], (AppCompatTextView) bindings[14],
            (AppCompatTextView) bindings[8], (AppCompatTextView) bindings[1], (AppCompatTextView) bindings[11], (AppCompatTextView) bindings[4],
            (AppCompatTextView) bindings[5]);
        this.btnCancel.setTag(null);
        this.rootFrame = (FrameLayout) bindings[0];
        this.rootFrame.setTag(null);
        this.tvBookLanguage.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            mDirtyFlags = 0x4L;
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

    /**
     * Reached through onFieldChange for local field 0. A fieldId of 0 is the whole-value change a
     * LiveData observer reports; it sets 0x1 and returns true so the binding schedules a rebind.
     */
    private boolean onChangeBookLanguage(LiveData<ShowBookInfoEditDialogUiState> LiveData, int fieldId) {
        if (fieldId == 0) {
            synchronized (this) {
                mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Local field ids are the slots given to updateLiveDataRegistration; only slot 0 exists,
        // so other ids return false.
        switch (localFieldId) {
            case 0 :
                return onChangeBookLanguage((LiveData<ShowBookInfoEditDialogUiState>) object, fieldId);
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        boolean variableSet = true;
        // Only variable id 32 is accepted, as the view model; any other id returns false so the
        // caller knows nothing was set.
        if (32 == variableId) {
            setViewModel((HomeViewModel) variable);
        } else {
            variableSet = false;
        }
        return variableSet;
    }
    @Override
    public void setViewModel(HomeViewModel ViewModel) {
        this.mViewModel = ViewModel;
        synchronized (this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(32);
        super.requestRebind();
    }
    @Override
    protected void executeBindings() {
        long flags = 0L;
        synchronized (this) {
            // Copying and clearing the flags in one locked step means a change arriving during
            // this pass sets fresh bits and triggers another rebind instead of being lost.
            flags = mDirtyFlags;
            mDirtyFlags = 0L;
        }
        HomeViewModel viewModel = this.mViewModel;
        LiveData<ShowBookInfoEditDialogUiState> viewModelGetNavigationEvent2 = null;
        ShowBookInfoEditDialogUiState dialogState = null;
        boolean eventHasTitle = false;
        String vmBookLanguage = null;
        float eventTitleAlpha = 0f;
        if ((flags & 0x7L) != 0) {

                if (viewModel != null) {
                    // read viewModel.getNavigationEvent2
                    viewModelGetNavigationEvent2 = viewModel.getBookInfoEditState();
                }
                // Registers the LiveData, or null when there is no view model, at local field 0.
                // This replaces any earlier registration, so swapping view models stops updates
                // from the old LiveData.
                updateLiveDataRegistration(0, viewModelGetNavigationEvent2);


                if (viewModelGetNavigationEvent2 != null) {
                    // read viewModel.getNavigationEvent2.getValue()
                    dialogState = viewModelGetNavigationEvent2.getValue();
                }

                // With no view model, no LiveData or no value, the defaults stand: the button is
                // disabled, the language text is null and the alpha is 0.
                if (dialogState != null) {
                    // read viewModel.getNavigationEvent2.getValue().hasTitle()
                    eventHasTitle = dialogState.hasTitle();
                    // read viewModel.getNavigationEvent2.getValue().getLanguageName()
                    vmBookLanguage = dialogState.getLanguageName();
                    // read viewModel.getNavigationEvent2.getValue().getTitleAlpha()
                    eventTitleAlpha = dialogState.getTitleAlpha();
                }
        }
        if ((flags & 0x7L) != 0) {
            this.btnCancel.setEnabled(eventHasTitle);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.tvBookLanguage, vmBookLanguage);
            // View.setAlpha exists only from API level 11, so older platforms keep the button's
            // alpha unchanged.
            if(getBuildSdkInt() >= 11) {
                btnCancel.setAlpha(eventTitleAlpha);
            }
        }
    }
}
