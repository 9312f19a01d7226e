/*
 * Binds one screen's views to a DebugViewModel: four LiveData values feed three switches and a
 * text view, three switches write their state back to those LiveData, and four buttons call view
 * model actions. A LiveData change or a new view model sets a bit in mDirtyFlags under the
 * instance lock and asks for a rebind. executeBindings then takes and clears the bits and
 * refreshes only the views whose masks they hit. A user toggle runs an InverseBindingListener that
 * writes the LiveData, whose observer sets the bit that sends the value back to the switch.
 * Listeners are attached only on a full rebind, which the constructor requests last.
 */
package app.binding3;

import android.util.SparseIntArray;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.widget.NestedScrollView;

import com.solviria.app.R;
import com.solviria.app.page.debug.DebugViewModel;

import app.binding.click.IndexedClickListener;
import app.ui.binding.ViewBindings;

/**
 * Bits of mDirtyFlags: 0x1 is slot 0 (basicInfos text), 0x2 is slot 1 (console log switch), 0x4 is
 * slot 2 (file log switch), 0x8 is slot 3 (getChunkTtsSwitch), 0x10 is a new view model and 0x20
 * is a full rebind. 0x3f is all six together.
 */
public class DebugBindingImpl extends DebugBindingBase implements IndexedClickListener.ClickCallback {

    /**
     * There are no included layouts, so mapBindings receives null for them.
     */
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Maps a view id to its slot in the bindings array for slots 9 to 22. Slots 0 to 8 are not
     * listed; they belong to the root and to the tagged views whose tags the constructor clears.
     */
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    static {
        sViewsWithIds.put(R.id.androidIdText, 9);
        sViewsWithIds.put(R.id.offlineTtsConfigButton, 10);
        sViewsWithIds.put(R.id.ttsServerRadioGroup, 11);
        sViewsWithIds.put(R.id.ttsCustomLayout, 12);
        sViewsWithIds.put(R.id.ttsCustomHostInput, 13);
        sViewsWithIds.put(R.id.ttsCustomPortInput, 14);
        sViewsWithIds.put(R.id.ttsCustomSaveButton, 15);
        sViewsWithIds.put(R.id.ttsEndpointEmpty, 16);
        sViewsWithIds.put(R.id.ttsEndpointList, 17);
        sViewsWithIds.put(R.id.envRadioGroup, 18);
        sViewsWithIds.put(R.id.til_html_book_toc_url, 19);
        sViewsWithIds.put(R.id.et_html_book_toc_url, 20);
        sViewsWithIds.put(R.id.btn_open_html_book, 21);
        sViewsWithIds.put(R.id.engineRadioGroup, 22);
    }
    // views
    private final NestedScrollView scrollView;
    /**
     * Slot 1 text view. It is set from basicInfos whenever the pass sees 0x1, 0x10 or 0x20 (mask
     * 0x31).
     */
    private final AppCompatTextView valueText;
    // listeners
    private final View.OnClickListener clickListener2;
    /**
     * Each IndexedClickListener keeps the source id given in the constructor and passes it to
     * onItemClick; the digit in the field name is that id.
     */
    private final View.OnClickListener clickListener4;
    private final View.OnClickListener clickListener3;
    private final View.OnClickListener clickListener1;

    /**
     * mapBindings walks root once and returns a 23-element array, slots 0 to 22, which the private
     * constructor casts into typed view fields.
     */
    public DebugBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, androidx.databinding.ViewDataBinding.mapBindings(bindingComponent, root, 23, sIncludes, sViewsWithIds));
    }
    /**
     * Each cast must match the view type the layout has at that slot. A view moved to another slot
     * or changed in type fails here with a ClassCastException.
     */
    private DebugBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 4 is the number of observed LiveData slots. It matches cases 0 to 3 in onFieldChange
        // and the updateLiveDataRegistration indices used in executeBindings.
        super(bindingComponent, root, 4
            , (androidx.appcompat.widget.AppCompatTextView) bindings[9]
            , (com.google.android.material.button.MaterialButton) bindings[21]
            , (androidx.appcompat.widget.SwitchCompat) bindings[4]
            , (androidx.appcompat.widget.SwitchCompat) bindings[2]
            , (android.widget.RadioGroup) bindings[22]
            , (android.widget.RadioGroup) bindings[18]
            , (com.google.android.material.textfield.TextInputEditText) bindings[20]
            , (androidx.appcompat.widget.SwitchCompat) bindings[3]
            , (com.google.android.material.button.MaterialButton) bindings[10]
            , (com.google.android.material.button.MaterialButton) bindings[6]
            , (com.google.android.material.button.MaterialButton) bindings[5]
            , (com.google.android.material.button.MaterialButton) bindings[7]
            , (com.google.android.material.button.MaterialButton) bindings[8]
            , (com.google.android.material.textfield.TextInputLayout) bindings[19]
            , (com.google.android.material.textfield.TextInputEditText) bindings[13]
            , (android.widget.LinearLayout) bindings[12]
            , (com.google.android.material.textfield.TextInputEditText) bindings[14]
            , (com.google.android.material.button.MaterialButton) bindings[15]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[16]
            , (android.widget.LinearLayout) bindings[17]
            , (android.widget.RadioGroup) bindings[11]
            );
        // mapBindings has already located these views through their tags, so the tags are reset to
        // null once the references are held.
        this.enableSwitch.setTag(null);
        this.visibleSwitch.setTag(null);
        this.consoleSwitch.setTag(null);
        this.scrollView = (androidx.core.widget.NestedScrollView) bindings[0];
        this.scrollView.setTag(null);
        this.valueText = (androidx.appcompat.widget.AppCompatTextView) bindings[1];
        this.valueText.setTag(null);
        this.cancelButton.setTag(null);
        this.resetButton.setTag(null);
        this.testButton.setTag(null);
        this.clearButton.setTag(null);
        // Stores this binding on the root view so it can be looked up from that view later.
        setRootTag(root);
        // listeners
        this.clickListener2 = new app.binding.click.IndexedClickListener(this, 2);
        this.clickListener4 = new app.binding.click.IndexedClickListener(this, 4);
        this.clickListener3 = new app.binding.click.IndexedClickListener(this, 3);
        this.clickListener1 = new app.binding.click.IndexedClickListener(this, 1);
        // This must run last. The first pass attaches clickListener1 to 4, so they have to be
        // assigned first. The checkedListener fields are already set, because field initializers
        // run right after super returns.
        invalidateAll();
    }

    /**
     * Called by the constructor and by any caller that wants every view refreshed; requestRebind
     * schedules executeBindings instead of running it here.
     */
    @Override
    public void invalidateAll() {
        synchronized(this) {
                // This assigns rather than ORs. Bit 0x20 marks a full rebind, and it is the only
                // bit that installs the listeners in executeBindings.
                mDirtyFlags = 0x20L;
        }
        requestRebind();
    }

    /**
     * Returns true while any dirty bit remains, for example after setViewModel and before the
     * scheduled pass clears mDirtyFlags.
     */
    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * The base class calls this when an observed slot changes. Slot numbers are those passed to
     * updateLiveDataRegistration in executeBindings, and a true result makes the base class
     * request a rebind.
     */
    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                return onChangeLabel((androidx.lifecycle.LiveData<java.lang.String>) object, fieldId);
            case 1 :
                return onChangeFlag((androidx.lifecycle.MutableLiveData<java.lang.Boolean>) object, fieldId);
            case 2 :
                return onChangeSwitch((androidx.lifecycle.MutableLiveData<java.lang.Boolean>) object, fieldId);
            case 3 :
                return onChangeEnabled((androidx.lifecycle.MutableLiveData<java.lang.Boolean>) object, fieldId);
        }
        // Unknown slots report no change, so nothing is scheduled.
        return false;
    }
    /**
     * Slot 0, the basicInfos LiveData, sets 0x1. Only fieldId 0, the id a LiveData observer
     * reports, counts; any other id returns false and sets no bit.
     */
    private boolean onChangeLabel(androidx.lifecycle.LiveData<java.lang.String> Label, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    /**
     * Slot 1, the getConsoleLogSwitch LiveData, sets 0x2. Of the masks in executeBindings only
     * 0x32 and 0x3f contain that bit, so only visibleSwitch is reread.
     */
    private boolean onChangeFlag(androidx.lifecycle.MutableLiveData<java.lang.Boolean> Flag, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }
    /**
     * Slot 2, the getFileLogSwitch LiveData, sets 0x4 (masks 0x34 and 0x3f), which refreshes
     * consoleSwitch.
     */
    private boolean onChangeSwitch(androidx.lifecycle.MutableLiveData<java.lang.Boolean> Switch, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x4L;
            }
            return true;
        }
        return false;
    }
    /**
     * Slot 3, the getChunkTtsSwitch LiveData, sets 0x8 (masks 0x38 and 0x3f), which refreshes
     * enableSwitch.
     */
    private boolean onChangeEnabled(androidx.lifecycle.MutableLiveData<java.lang.Boolean> Enabled, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x8L;
            }
            return true;
        }
        return false;
    }

    /**
     * Takes only variable id 26 and casts the value to DebugViewModel, so a value of another type
     * throws ClassCastException. Any other id returns false and changes nothing.
     */
    @Override
    public boolean setVariable(int variableId, Object variable)  {
        boolean variableSet = true;
        if (26 == variableId) {
            setViewModel((DebugViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    /**
     * The field is written before the bit is set, so the pass this schedules reads the new view
     * model. Null is accepted: every slot then registers null, which drops its observer, each
     * switch is set unchecked and the text is set to null.
     */
    public void setViewModel(DebugViewModel ViewModel) {
        this.viewModel = ViewModel;
        synchronized(this) {
            // Bit 0x10 forces every LiveData read in executeBindings to run again, because each
            // mask there (0x31, 0x38, 0x32, 0x34) includes 0x10.
            mDirtyFlags |= 0x10L;
        }
        // Tells observers of this binding that the variable with the same id 26 has changed.
        notifyPropertyChanged(26);
        super.requestRebind();
    }

    /**
     * Example: a console log LiveData change leaves only 0x2. Then 0x2 & 0x31, 0x2 & 0x38 and 0x2
     * & 0x34 are all 0, while 0x2 & 0x32 is 0x2, so only slot 1 is reread and only visibleSwitch
     * is set.
     */
    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // The bits are taken and cleared under the lock. A change that arrives mid-pass therefore
        // sets a fresh bit and schedules another pass instead of being wiped.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // Holds one view model reference for the whole pass, even if setViewModel swaps the field
        // meanwhile.
        DebugViewModel viewModel = this.viewModel;
        androidx.lifecycle.LiveData<java.lang.String> viewModelBasicInfos = null;
        androidx.lifecycle.MutableLiveData<java.lang.Boolean> viewModelConsoleLogSwitch = null;
        androidx.lifecycle.MutableLiveData<java.lang.Boolean> viewModelEnabled = null;
        java.lang.String viewModelBasicInfosValue = null;
        androidx.lifecycle.MutableLiveData<java.lang.Boolean> viewModelFileLogSwitch = null;
        boolean viewModelGetEnabledRemAndroidDataBindingExpressionLiveDataGetValueTrue = false;
        boolean viewModelGetEnabledRemAndroidDataBindingExpressionLiveDataGetValueTrueViewModelConsoleLogSwitchGetValueTrue = false;
        boolean viewModelGetEnabledRemAndroidDataBindingExpressionViewModelFileLogSwitchGetValueNotNullAndroidDataBindingExpressionViewModelFileLogSwitchGetValueTrue = false;

        // With none of the six bits set, no LiveData is read or re-registered.
        if ((dirtyFlags & 0x3fL) != 0) {


            if ((dirtyFlags & 0x31L) != 0) {
                    if (viewModel != null) {
                        // read viewModel.getBasicInfos()
                        viewModelBasicInfos = viewModel.getBasicInfosLive();
                    }
                    // Registers the slot 0 observer on the current LiveData. With no view model
                    // this is null, which drops the old registration.
                    updateLiveDataRegistration(0, viewModelBasicInfos);


                    // A null LiveData leaves the string null, and that null is then set on
                    // valueText.
                    if (viewModelBasicInfos != null) {
                        // read viewModel.basicInfos.getValue()
                        viewModelBasicInfosValue = viewModelBasicInfos.getValue();
                    }
                }
            // 0x38 is slot 3's bit 0x8 plus 0x10 and 0x20.
            if ((dirtyFlags & 0x38L) != 0) {

                if (viewModel != null) {
                        // read viewModel.getChunkTtsSwitch()
                        viewModelEnabled = viewModel.getChunkTtsSwitch();
                    }

                    // safeUnbox below turns a null LiveData or a null value into false, so
                    // enableSwitch is unchecked in that case.
                    updateLiveDataRegistration(3, viewModelEnabled);


                    // read viewModel.enabled.getValue()
                    viewModelGetEnabledRemAndroidDataBindingExpressionLiveDataGetValueTrue = androidx.databinding.ViewDataBinding.safeUnbox(viewModelEnabled != null ? viewModelEnabled.getValue() : null);
                }
            // 0x32 is slot 1's bit 0x2 plus 0x10 and 0x20; the value read here is shown by
            // visibleSwitch.
            if ((dirtyFlags & 0x32L) != 0) {

                    if (viewModel != null) {
                        // read viewModel.getConsoleLogSwitch()
                        viewModelConsoleLogSwitch = viewModel.getConsoleLogSwitch();
                    }
                    updateLiveDataRegistration(1, viewModelConsoleLogSwitch);


                    // read viewModel.consoleLogSwitch.getValue()
                    viewModelGetEnabledRemAndroidDataBindingExpressionLiveDataGetValueTrueViewModelConsoleLogSwitchGetValueTrue = androidx.databinding.ViewDataBinding.safeUnbox(viewModelConsoleLogSwitch != null ? viewModelConsoleLogSwitch.getValue() : null);
                }
            // 0x34 is slot 2's bit 0x4 plus 0x10 and 0x20; the value read here is shown by
            // consoleSwitch.
            if ((dirtyFlags & 0x34L) != 0) {


                    if (viewModel != null) {
                        // read viewModel.getFileLogSwitch()
                        viewModelFileLogSwitch = viewModel.getFileLogSwitch();
                    }
                    updateLiveDataRegistration(2, viewModelFileLogSwitch);


                    // read viewModel.fileLogSwitch.getValue()
                    viewModelGetEnabledRemAndroidDataBindingExpressionViewModelFileLogSwitchGetValueNotNullAndroidDataBindingExpressionViewModelFileLogSwitchGetValueTrue = androidx.databinding.ViewDataBinding.safeUnbox(viewModelFileLogSwitch != null ? viewModelFileLogSwitch.getValue() : null);
                }
        }
        // View writes use the same masks as the reads above, so a view is only set from a value
        // read in this pass.
        if ((dirtyFlags & 0x38L) != 0) {

            // CompoundButtonBindingAdapter.setChecked skips the call when the switch already shows
            // the value. This stops the round trip that starts when a toggle writes the LiveData
            // and its observer rebinds.
            androidx.databinding.adapters.CompoundButtonBindingAdapter.setChecked(this.enableSwitch, viewModelGetEnabledRemAndroidDataBindingExpressionLiveDataGetValueTrue);
        }
        // A null OnCheckedChangeListener means each switch change only calls its
        // InverseBindingListener. The listeners are fixed objects, so attaching them once per full
        // rebind is enough.
        if ((dirtyFlags & 0x20L) != 0) {

            androidx.databinding.adapters.CompoundButtonBindingAdapter.setListeners(this.enableSwitch, null, checkedListener1);
            androidx.databinding.adapters.CompoundButtonBindingAdapter.setListeners(this.visibleSwitch, null, checkedListener2);
            androidx.databinding.adapters.CompoundButtonBindingAdapter.setListeners(this.consoleSwitch, null, checkedListener3);
            // Source ids are resetButton 1, cancelButton 2, testButton 3 and clearButton 4,
            // matching the cases in onItemClick.
            ViewBindings.setClickListener(this.cancelButton, clickListener2);
            ViewBindings.setClickListener(this.resetButton, clickListener1);
            ViewBindings.setClickListener(this.testButton, clickListener3);
            ViewBindings.setClickListener(this.clearButton, clickListener4);
        }
        if ((dirtyFlags & 0x32L) != 0) {

            androidx.databinding.adapters.CompoundButtonBindingAdapter.setChecked(this.visibleSwitch, viewModelGetEnabledRemAndroidDataBindingExpressionLiveDataGetValueTrueViewModelConsoleLogSwitchGetValueTrue);
        }
        if ((dirtyFlags & 0x34L) != 0) {

            androidx.databinding.adapters.CompoundButtonBindingAdapter.setChecked(this.consoleSwitch, viewModelGetEnabledRemAndroidDataBindingExpressionViewModelFileLogSwitchGetValueNotNullAndroidDataBindingExpressionViewModelFileLogSwitchGetValueTrue);
        }
        if ((dirtyFlags & 0x31L) != 0) {

            // The text is null when there is no view model, no LiveData or no value yet.
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.valueText, viewModelBasicInfosValue);
        }
    }

    /**
     * Called with the id the IndexedClickListener was built with. Each case reads this.viewModel
     * at click time, so a newer view model is used without reattaching listeners, and a null one
     * makes the click do nothing. Ids outside 1 to 4 are ignored.
     */
    @Override
    public final void onItemClick(int sourceId, android.view.View callbackArg_0) {
        switch(sourceId) {
            // Id 1 comes from resetButton.
            case 1: {
                com.solviria.app.page.debug.DebugViewModel viewModel = this.viewModel;
                boolean viewModelJavaLangObjectNull = false;



                viewModelJavaLangObjectNull = (viewModel) != (null);
                if (viewModelJavaLangObjectNull) {




                    viewModel.confirmSwitchAndRestartApp();
                }
                break;
            }
            // Id 2 comes from cancelButton.
            case 2: {
                com.solviria.app.page.debug.DebugViewModel viewModel = this.viewModel;
                boolean viewModelJavaLangObjectNull = false;



                viewModelJavaLangObjectNull = (viewModel) != (null);
                if (viewModelJavaLangObjectNull) {




                    viewModel.clearGuestOnboardingState();
                }
                break;
            }
            // Id 3 comes from testButton.
            case 3: {
                com.solviria.app.page.debug.DebugViewModel viewModel = this.viewModel;
                boolean viewModelJavaLangObjectNull = false;



                viewModelJavaLangObjectNull = (viewModel) != (null);
                if (viewModelJavaLangObjectNull) {




                    viewModel.shareCurrentLog();
                }
                break;
            }
            // Id 4 comes from clearButton.
            case 4: {
                com.solviria.app.page.debug.DebugViewModel viewModel = this.viewModel;
                boolean viewModelJavaLangObjectNull = false;



                viewModelJavaLangObjectNull = (viewModel) != (null);
                if (viewModelJavaLangObjectNull) {




                    viewModel.shareLastLog();
                }
                break;
            }
        }
    }
    // Inverse Binding Event Handlers
    private androidx.databinding.InverseBindingListener checkedListener1 = new androidx.databinding.InverseBindingListener() {
        // Attached to enableSwitch; copies its checked state into the getChunkTtsSwitch LiveData.
        // With no view model or a null LiveData, the state is not stored anywhere.
        @Override
        public void onChange() {
            // Inverse of viewModel.enabled.getValue()
            //         is viewModel.enabled.setValue((java.lang.Boolean) callbackArg_0)
            boolean callbackArg_0 = enableSwitch.isChecked();
            com.solviria.app.page.debug.DebugViewModel viewModel = DebugBindingImpl.this.viewModel;
            boolean viewModelEnabledJavaLangObjectNull = false;
            androidx.lifecycle.MutableLiveData<java.lang.Boolean> viewModelEnabled = null;


            if (viewModel != null) {
                // read viewModel.enabled
                viewModelEnabled = viewModel.getChunkTtsSwitch();


                viewModelEnabledJavaLangObjectNull = (viewModelEnabled) != (null);
                if (viewModelEnabledJavaLangObjectNull) {




                    // MutableLiveData.setValue must be called on the main thread, where
                    // checked-change callbacks run. It notifies the slot 3 observer, which sets
                    // 0x8, and the next pass calls setChecked with the value the switch already
                    // shows.
                    viewModelEnabled.setValue(callbackArg_0);
                }
            }
        }
    };
    /**
     * Attached to visibleSwitch on each full rebind; it does nothing without a view model or
     * LiveData.
     */
    private androidx.databinding.InverseBindingListener checkedListener2 = new androidx.databinding.InverseBindingListener() {
        // Writes visibleSwitch's state into consoleLogSwitch, the same value executeBindings reads
        // for it.
        @Override
        public void onChange() {
            // Inverse of viewModel.consoleLogSwitch.getValue()
            //         is viewModel.consoleLogSwitch.setValue((java.lang.Boolean) callbackArg_0)
            boolean callbackArg_0 = visibleSwitch.isChecked();
            com.solviria.app.page.debug.DebugViewModel viewModel = DebugBindingImpl.this.viewModel;
            boolean viewModelConsoleLogSwitchJavaLangObjectNull = false;
            androidx.lifecycle.MutableLiveData<java.lang.Boolean> viewModelConsoleLogSwitch = null;


            if (viewModel != null) {
                // read viewModel.consoleLogSwitch
                viewModelConsoleLogSwitch = viewModel.getConsoleLogSwitch();


                viewModelConsoleLogSwitchJavaLangObjectNull = (viewModelConsoleLogSwitch) != (null);
                if (viewModelConsoleLogSwitchJavaLangObjectNull) {




                    // Sets 0x2 through the slot 1 observer, and the next pass finds visibleSwitch
                    // already showing the value.
                    viewModelConsoleLogSwitch.setValue(callbackArg_0);
                }
            }
        }
    };
    /**
     * Attached to consoleSwitch; copies its checked state into the getFileLogSwitch LiveData, slot
     * 2, and does nothing without a view model or LiveData.
     */
    private androidx.databinding.InverseBindingListener checkedListener3 = new androidx.databinding.InverseBindingListener() {
        @Override
        public void onChange() {
            // Inverse of viewModel.fileLogSwitch.getValue()
            //         is viewModel.fileLogSwitch.setValue((java.lang.Boolean) callbackArg_0)
            boolean callbackArg_0 = consoleSwitch.isChecked();
            com.solviria.app.page.debug.DebugViewModel viewModel = DebugBindingImpl.this.viewModel;
            boolean viewModelFileLogSwitchJavaLangObjectNull = false;
            androidx.lifecycle.MutableLiveData<java.lang.Boolean> viewModelFileLogSwitch = null;


            if (viewModel != null) {
                // read viewModel.fileLogSwitch
                viewModelFileLogSwitch = viewModel.getFileLogSwitch();


                viewModelFileLogSwitchJavaLangObjectNull = (viewModelFileLogSwitch) != (null);
                if (viewModelFileLogSwitchJavaLangObjectNull) {




                    // Sets 0x4 through the slot 2 observer, and the next pass finds consoleSwitch
                    // already showing the value.
                    viewModelFileLogSwitch.setValue(callbackArg_0);
                }
            }
        }
    };
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
