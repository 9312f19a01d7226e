/*
 * Binds the email login layout to a LoginViewModel. Setting the view model marks a dirty bit and
 * schedules executeBindings. That pass reads the model's email input StateFlow, observes it as
 * local field 0 and pushes its state into the clear button, the continue button and the email
 * field. Each new flow value comes back through onFieldChange as the ui-state bit. Edits travel
 * the other way, from the email field's watcher into onTextChanged and on to the view model.
 */
package app.binding3;

import android.text.Editable;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.ViewDataBindingKtx;

import app.ui.binding.ViewBindings;
import app.binding.click.IndexedTextWatcher;
import app.email.EmailDataUiState;
import app.image.source.TextSpec;

import com.google.android.material.button.MaterialButton;
import com.solviria.app.R;
import com.solviria.app.page.login.LoginViewModel;
import kotlinx.coroutines.flow.StateFlow;

public class LoginBindingImpl extends LoginBinding implements IndexedTextWatcher.TextChangeCallback {

    private static final ViewDataBinding.IncludedLayouts includedLayouts;
    private static final SparseIntArray sViewsWithIds;

    private final LinearLayout rootLayout;
    /**
     * Installed as the email field's after-text-changed hook; it is built with this binding as
     * callback and index 1, so edits arrive at onTextChanged.
     */
    private final androidx.databinding.adapters.TextViewBindingAdapter.AfterTextChanged clickCallback;

    // bit 1: ui state, bit 2: view model, bit 4: invalidate all
    private long mDirtyFlags;

    static {
        includedLayouts = null;
        // Views bound by no expression take slots 5 to 11; slot 0 is the root LinearLayout and
        // slots 1 to 4 are the views the constructor untags.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.iv_logo, 5);
        sViewsWithIds.put(R.id.googleLoginBtn, 6);
        sViewsWithIds.put(R.id.wechatLoginBtn, 7);
        sViewsWithIds.put(R.id.user_agreement_container, 8);
        sViewsWithIds.put(R.id.user_agreement, 9);
        sViewsWithIds.put(R.id.cb_user_agreement, 10);
        sViewsWithIds.put(R.id.cn_user_agreement, 11);
    }

    public LoginBindingImpl(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 12, includedLayouts, sViewsWithIds));
    }

    private LoginBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Local field count 1 reserves slot 0 for the email input StateFlow that executeBindings
        // registers.
        super(bindingComponent, root, 1, (AppCompatCheckBox) bindings[10], (FrameLayout) bindings[2], (AppCompatTextView) bindings[11], (MaterialButton) bindings[3], (AppCompatEditText) bindings[1], (MaterialButton) bindings[6], (AppCompatImageView) bindings[5], (MaterialButton) bindings[4], (AppCompatTextView) bindings[9], (FrameLayout) bindings[8], (MaterialButton) bindings[7]);
        mDirtyFlags = -1L;

        this.clearEditLayout.setTag(null);
        this.continueBtn.setTag(null);
        this.emailAddressEt.setTag(null);
        this.rootLayout = (LinearLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.phoneLoginBtn.setTag(null);
        setRootTag(root);
        this.clickCallback = new IndexedTextWatcher(this, 1);
        // Replaces the initial -1 with the invalidate-all bit, so the first executeBindings runs
        // every section, attaching the text watcher included.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            mDirtyFlags = 4L;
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
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0:
                // Slot 0 is only ever registered with the email input StateFlow, so this cast
                // matches what executeBindings stores there.
                return onUiStateChanged((StateFlow<EmailDataUiState>) object, fieldId);
        }

        return false;
    }

    private boolean onUiStateChanged(@androidx.annotation.Nullable StateFlow<EmailDataUiState> identifier, int fieldId) {
        // A StateFlow emission reports field id 0, the all-properties id; any other id is ignored
        // and returns false.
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
            case 1: {
                setViewModel((LoginViewModel) variableValue);
                break;
            }
            default: {
                variableSet = false;
            }
        }

        return variableSet;
    }

    public void setViewModel(@androidx.annotation.Nullable LoginViewModel viewModel) {
        this.viewModel = viewModel;

        synchronized (this) {
            mDirtyFlags |= 2L;
        }

        // Property id 1 is the same id that setVariable accepts for the view model.
        notifyPropertyChanged(1);
        super.requestRebind();
    }

    @Override
    protected void executeBindings() {
        
        long dirtyFlags;

        boolean isBtnVisible;
        boolean isContinueBtnEnable = false;
        boolean isVisibleExtraBtn = false;
        int colorContinueBtn = 0;
        CharSequence email = null;

        synchronized (this) {
            // The flags are read and reset under the lock, so bits marked while this pass runs
            // survive for the next pass.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        LoginViewModel viewModel = this.viewModel;

        // Example: after setViewModel alone the flags are 2, so this block runs and the region
        // check runs (2 & 6), but the watcher is not reattached (2 & 4 is 0). After a flow
        // emission alone the flags are 1, so the phone button is left untouched.
        if ((dirtyFlags & 7) != 0) {

            StateFlow<EmailDataUiState> uiState = viewModel != null ? viewModel.getEmailInputState() : null;
            // Re-registers slot 0 on every pass, so a swapped view model moves observation to its
            // flow, and a null flow drops the old registration.
            ViewDataBindingKtx.updateStateFlowRegistration(this, 0, uiState);
            // With no view model or no flow, data stays null and the defaults apply: clear button
            // hidden, continue disabled, no email text.
            EmailDataUiState data = uiState != null ? uiState.getValue() : null;

            TextSpec emailTextSpec = null;

            if (data != null) {
                emailTextSpec = data.getEmail();
                isBtnVisible = data.getClearEditBtnVisible();
                isContinueBtnEnable = data.getContinueBtnEnable();
            } else {
                isBtnVisible = false;
            }

            if ((dirtyFlags & 7) != 0) {
                if (isContinueBtnEnable) {
                    dirtyFlags |= 16L;
                } else {
                    dirtyFlags |= 8L;
                }
            }

            if (emailTextSpec != null) {
                email = emailTextSpec.resolve(this.getRoot().getContext());
            }

            if (isContinueBtnEnable) {
                colorContinueBtn = ViewDataBinding.getColorFromResource(this.wechatLoginBtn, com.solviria.app.core.R.color.core_color_guide_btn_bg);
            } else {
                colorContinueBtn = ViewDataBinding.getColorFromResource(this.wechatLoginBtn, com.solviria.app.core.R.color.core_color_guide_btn_bg_disable);
            }

            if ((dirtyFlags & 6) != 0) {
                // Read only on the view model or invalidate-all bit, because the region doesn't
                // come from the flow; a null view model hides the phone button.
                isVisibleExtraBtn = viewModel != null ? viewModel.isChineseRegion() : false;
            }

        } else {
            isBtnVisible = false;
        }

        if ((7 & dirtyFlags) != 0) {
            ViewBindings.setVisible(this.clearEditLayout, isBtnVisible);

            this.continueBtn.setEnabled(isContinueBtnEnable);
            ViewBindings.setBackgroundTint(this.continueBtn, colorContinueBtn);
            // The adapter skips text equal to the current content, so the user's own edit echoed
            // back by the flow doesn't reset the field.
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.emailAddressEt, email);
        }
        if ((dirtyFlags & 4) != 0) {
            // Runs only on bit 4, which invalidateAll sets, so ordinary rebinds don't reinstall
            // the watcher.
            androidx.databinding.adapters.TextViewBindingAdapter.setTextWatcher(this.emailAddressEt, null, null, clickCallback, null);
        }

        if ((dirtyFlags & 6) != 0) {
            ViewBindings.setVisible(this.phoneLoginBtn, isVisibleExtraBtn);
        }
    }

    @Override
    public final void onTextChanged(int index, Editable editable) {
        LoginViewModel viewModel = this.viewModel;

        if (viewModel != null) {
            viewModel.onEmailTextChanged(editable);
        }

    }
}
