/*
 * Keeps a screen's views in step with one ComputerImportGuideUiState, read from the view model's
 * getUiState() LiveData. It binds six digit strings, four TextSpec texts resolved against the
 * root's context, and the visibility of five rows and a transfer list. Writers such as
 * setViewModel, the LiveData callback and invalidateAll only set bits in mDirtyFlags under the
 * instance lock and request a rebind. executeBindings later takes and clears those bits and pushes
 * the values to the views. Two IndexedClickListener instances route clicks back through
 * onItemClick, which reads the current state and invokes its copy or refresh action.
 */
package app.binding3;

import android.content.Context;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.Barrier;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.adapters.TextViewBindingAdapter;
import androidx.lifecycle.LiveData;
import androidx.recyclerview.widget.RecyclerView;

import com.solviria.app.page.computer.ComputerImportGuideViewModel;
import app.binding.click.IndexedClickListener;
import app.image.source.TextSpec;
import app.transfer.ui.ComputerImportGuideUiState;
import app.ui.binding.ViewBindings;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Implements ClickCallback so that both click listeners created in the constructor call back into
 * this instance, each with its own index.
 */
public class ComputerImportGuideBindingImpl extends ComputerImportGuideBinding implements IndexedClickListener.ClickCallback {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        // There are no included layouts, so mapBindings treats every slot as a plain view.
        sIncludes = null;
        // Views found only by id fill slots 17 to 25, after the tagged views at 0 to 16. None of
        // them gets a binding expression; they are only handed to the base constructor.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(com.solviria.app.R.id.viewHeaderBg, 17);
        sViewsWithIds.put(com.solviria.app.R.id.titleBar, 18);
        sViewsWithIds.put(com.solviria.app.R.id.btnBackContainer, 19);
        sViewsWithIds.put(com.solviria.app.R.id.ivBack, 20);
        sViewsWithIds.put(com.solviria.app.R.id.llPairingCode, 21);
        sViewsWithIds.put(com.solviria.app.R.id.barrierSessionStatusBottom, 22);
        sViewsWithIds.put(com.solviria.app.R.id.clTransferPanel, 23);
        sViewsWithIds.put(com.solviria.app.R.id.viewTitleDividerLeft, 24);
        sViewsWithIds.put(com.solviria.app.R.id.viewTitleDividerRight, 25);
    }
    // views
    @NonNull
    private final ConstraintLayout mboundView0;
    /**
     * The root (slot 0) and slot 16 are kept here because the base class exposes no field for
     * them. Slot 16 shows the resolved empty hint.
     */
    @NonNull
    private final AppCompatTextView mboundView16;
    // listeners
    @Nullable
    private final View.OnClickListener mCallback2;
    /**
     * The number given to each IndexedClickListener is the sourceId that onItemClick switches on:
     * 1 invokes the copy action and 2 invokes the refresh action.
     */
    @Nullable
    private final View.OnClickListener mCallback3;

    public ComputerImportGuideBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // mapBindings walks the inflated tree once and fills a 26-slot array, matching tagged
        // views and the ids in sViewsWithIds to their slot numbers.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 26, sIncludes, sViewsWithIds));
    }
    /**
     * Each array slot is cast to the view type the base constructor expects at that position.
     * Changing the layout's tags or ids means changing both the slot numbers and this argument
     * order.
     */
    private ComputerImportGuideBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Local field count 1: field 0 is the data LiveData registered in executeBindings().
        super(bindingComponent, root, 1
            , (Barrier) bindings[22]
            , (FrameLayout) bindings[19]
            , (ConstraintLayout) bindings[23]
            , (ImageView) bindings[20]
            , (LinearLayout) bindings[10]
            , (LinearLayout) bindings[15]
            , (LinearLayout) bindings[11]
            , (LinearLayout) bindings[21]
            , (LinearLayout) bindings[12]
            , (LinearLayout) bindings[9]
            , (RecyclerView) bindings[14]
            , (ConstraintLayout) bindings[18]
            , (AppCompatTextView) bindings[7]
            , (AppCompatTextView) bindings[6]
            , (AppCompatTextView) bindings[3]
            , (AppCompatTextView) bindings[8]
            , (AppCompatTextView) bindings[5]
            , (AppCompatTextView) bindings[4]
            , (TextView) bindings[1]
            , (AppCompatTextView) bindings[13]
            , (AppCompatTextView) bindings[2]
            , (AppCompatImageView) bindings[17]
            , (View) bindings[24]
            , (View) bindings[25]
            );
        // The binding tags of the mapped views are cleared once their slots are filled, so the
        // views no longer carry the layout markers.
        this.firstLinearLayout.setTag(null);
        this.secondLinearLayout.setTag(null);
        this.thirdLinearLayout.setTag(null);
        this.fifthLinearLayout.setTag(null);
        this.sixthLinearLayout.setTag(null);
        this.mboundView0 = (ConstraintLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.mboundView16 = (AppCompatTextView) bindings[16];
        this.mboundView16.setTag(null);
        this.rvTransferFiles.setTag(null);
        this.firstTextView.setTag(null);
        this.secondTextView.setTag(null);
        this.thirdTextView.setTag(null);
        this.fourthTextView.setTag(null);
        this.fifthTextView.setTag(null);
        this.sixthTextView.setTag(null);
        this.seventhTextView.setTag(null);
        this.eighthTextView.setTag(null);
        this.ninthTextView.setTag(null);
        // setRootTag ties the root view to this binding so the binding can later be looked up from
        // the view.
        setRootTag(root);
        // listeners
        mCallback2 = new IndexedClickListener(this, 1);
        // Both listeners must exist before invalidateAll runs, because the first pass it triggers
        // (flag 0x4) attaches them to their views.
        mCallback3 = new IndexedClickListener(this, 2);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x4 marks a full rebind, which also makes executeBindings() attach the click listeners.
                mDirtyFlags = 0x4L;
        }
        // requestRebind schedules executeBindings rather than running it here.
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        // Reads the flags under the same lock the writers use. Any set bit counts as pending,
        // including the all-ones start value.
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Only variable id 21 is accepted and routed to setViewModel. Any other id returns false,
        // so a caller can tell the value was not applied.
        if (21 == variableId) {
            setViewModel((ComputerImportGuideViewModel) variable);
        }
        else {
            variableSet = false;
        }
        return variableSet;
    }

    /**
     * Setting the view model flags 0x2 so executeBindings() re-reads its data and re-registers the LiveData.
     */
    public void setViewModel(@Nullable ComputerImportGuideViewModel ViewModel) {
        // The field is written before the flag is set and the rebind is requested, so the pass
        // that follows reads the new model.
        this.mViewModel = ViewModel;
        synchronized(this) {
            mDirtyFlags |= 0x2L;
        }
        // Tells observers of this binding that the property with the same id, 21, has changed.
        notifyPropertyChanged(21);
        super.requestRebind();
    }

    /**
     * Local field 0, the uiState LiveData, is the only observed field; any other local field id
     * returns false.
     */
    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                return onChangeData((LiveData<ComputerImportGuideUiState>) object, fieldId);
        }
        return false;
    }
    private boolean onChangeData(LiveData<ComputerImportGuideUiState> Data, int fieldId) {
        // A LiveData change arrives with fieldId 0. Setting 0x1 makes the next pass re-read the
        // value, and returning true lets the base class schedule that pass. Any other field id
        // returns false and changes nothing.
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }

    /**
     * Reads mViewModel, its getUiState() LiveData and that LiveData's current value at click time,
     * not values captured by the last pass. It therefore acts on the newest state even before a
     * rebind has run. A null at any step, or a null action, makes the click do nothing.
     */
    @Override
    public final void onItemClick(int sourceId, View callbackArg_0) {
        switch(sourceId) {
            // Source 1 comes from mCallback2, which the full-rebind pass attaches to
            // ninthTextView.
            case 1: {
                // viewModel.data.getValue().onCopyComputerAuthUrlAction.invoke()
                LiveData<ComputerImportGuideUiState> dataRefLiveData = null;
                ComputerImportGuideUiState dataValue = null;
                Function0<Unit> dataOnCopyComputerAuthUrlAction = null;
                ComputerImportGuideViewModel viewModel = mViewModel;

                if (viewModel != null) {
                    dataRefLiveData = viewModel.getUiState();
                }
                if (dataRefLiveData != null) {
                    dataValue = dataRefLiveData.getValue();
                }
                if (dataValue != null) {
                    dataOnCopyComputerAuthUrlAction = dataValue.getOnCopyComputerAuthUrlAction();
                }
                if (dataOnCopyComputerAuthUrlAction != null) {
                    dataOnCopyComputerAuthUrlAction.invoke();
                }
                break;
            }
            // Source 2 comes from mCallback3, which is attached to fifthLinearLayout. That is the
            // same row whose visibility follows showRefreshAction.
            case 2: {
                // viewModel.data.getValue().onRefreshAction.invoke()
                LiveData<ComputerImportGuideUiState> dataRefLiveData = null;
                ComputerImportGuideUiState dataValue = null;
                Function0<Unit> dataOnRefreshAction = null;
                ComputerImportGuideViewModel viewModel = mViewModel;

                if (viewModel != null) {
                    dataRefLiveData = viewModel.getUiState();
                }
                if (dataRefLiveData != null) {
                    dataValue = dataRefLiveData.getValue();
                }
                if (dataValue != null) {
                    dataOnRefreshAction = dataValue.getOnRefreshAction();
                }
                if (dataOnRefreshAction != null) {
                    dataOnRefreshAction.invoke();
                }
                break;
            }
        }
    }

    /**
     * Copies and clears mDirtyFlags under the lock before doing any work. A change that lands
     * during the pass therefore sets fresh bits and triggers another pass instead of being lost.
     */
    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // Every bound value starts as false or null. These defaults are what the views receive
        // when there is no view model or the LiveData holds no value yet.
        LiveData<ComputerImportGuideUiState> dataRefLiveData = null;
        ComputerImportGuideViewModel viewModel = mViewModel;
        ComputerImportGuideUiState dataValue = null;
        boolean dataShowTransferList = false;
        boolean dataShowWaitingStatus = false;
        boolean dataShowRefreshAction = false;
        boolean dataShowConnectedStatus = false;
        boolean dataShowErrorStatus = false;
        boolean dataShowEmptyFiles = false;
        java.lang.String dataDigitOne = null;
        java.lang.String dataDigitTwo = null;
        java.lang.String dataDigitThree = null;
        java.lang.String dataDigitFour = null;
        java.lang.String dataDigitFive = null;
        java.lang.String dataDigitSix = null;
        TextSpec dataEmptyHint = null;
        TextSpec dataTransferTitle1 = null;
        TextSpec dataPageTitle1 = null;
        TextSpec dataInstructionText = null;
        java.lang.CharSequence dataEmptyHintDataElseDefault = null;
        java.lang.CharSequence dataTransferTitleDataElseDefault = null;
        java.lang.CharSequence dataPageTitleDataElseDefault = null;
        java.lang.CharSequence dataInstructionTextDataElseDefault = null;
        Context viewModelRootGetContext = null;

        // The mask 0x7 covers data, viewModel and full rebind. For example, after setViewModel
        // alone the flags are 0x2: 0x2 & 0x7 is non-zero, so all text and visibility is
        // recomputed, while 0x2 & 0x4 is zero, so the listeners are left as they are.
        if ((dirtyFlags & 0x7L) != 0) {

                if (viewModel != null) {
                    // read viewModel.data
                    dataRefLiveData = viewModel.getUiState();
                }
                // This is called even with null, so replacing or clearing the view model drops the
                // observer on the old LiveData. Only the current LiveData can then set flag 0x1.
                updateLiveDataRegistration(0, dataRefLiveData);


                if (dataRefLiveData != null) {
                    // read viewModel.data.getValue()
                    dataValue = dataRefLiveData.getValue();
                }


                // All sixteen values come from the same value object, so one pass never mixes two
                // states.
                if (dataValue != null) {
                    dataShowTransferList = dataValue.getShowTransferList();
                    dataDigitOne = dataValue.getDigitOne();
                    dataEmptyHint = dataValue.getEmptyHint();
                    dataShowWaitingStatus = dataValue.getShowWaitingStatus();
                    dataShowRefreshAction = dataValue.getShowRefreshAction();
                    dataDigitSix = dataValue.getDigitSix();
                    dataDigitTwo = dataValue.getDigitTwo();
                    dataShowConnectedStatus = dataValue.getShowConnectedStatus();
                    dataTransferTitle1 = dataValue.getTransferTitle();
                    dataDigitFive = dataValue.getDigitFive();
                    dataShowErrorStatus = dataValue.getShowErrorStatus();
                    dataShowEmptyFiles = dataValue.getShowEmptyFiles();
                    dataPageTitle1 = dataValue.getPageTitle();
                    dataDigitFour = dataValue.getDigitFour();
                    dataDigitThree = dataValue.getDigitThree();
                    dataInstructionText = dataValue.getInstructionText();
                }

            // Each TextSpec is resolved against the root view's context. A null spec leaves its
            // text null, and the matching view is then given null text.
            if(dataEmptyHint != null) {
                viewModelRootGetContext = getRoot().getContext();
                dataEmptyHintDataElseDefault = dataEmptyHint.resolve(viewModelRootGetContext);
            }
            if(dataTransferTitle1 != null) {
                viewModelRootGetContext = getRoot().getContext();
                dataTransferTitleDataElseDefault = dataTransferTitle1.resolve(viewModelRootGetContext);
            }
            if(dataPageTitle1 != null) {
                viewModelRootGetContext = getRoot().getContext();
                dataPageTitleDataElseDefault = dataPageTitle1.resolve(viewModelRootGetContext);
            }
            if(dataInstructionText != null) {
                viewModelRootGetContext = getRoot().getContext();
                dataInstructionTextDataElseDefault = dataInstructionText.resolve(viewModelRootGetContext);
            }
        }

        // This uses the same mask as the read block above, so views are written only when their
        // values were just recomputed and not with the untouched defaults.
        if ((dirtyFlags & 0x7L) != 0) {
            ViewBindings.setVisible(this.firstLinearLayout, dataShowConnectedStatus);
            ViewBindings.setVisible(this.secondLinearLayout, dataShowEmptyFiles);
            ViewBindings.setVisible(this.thirdLinearLayout, dataShowErrorStatus);
            ViewBindings.setVisible(this.fifthLinearLayout, dataShowRefreshAction);
            ViewBindings.setVisible(this.sixthLinearLayout, dataShowWaitingStatus);
            // TextViewBindingAdapter.setText skips a view whose current text already matches, so
            // re-running this block with unchanged state does not reset that text.
            TextViewBindingAdapter.setText(this.mboundView16, dataEmptyHintDataElseDefault);
            ViewBindings.setVisible(this.rvTransferFiles, dataShowTransferList);
            // Each digit goes to the view written beside it. For example, firstTextView shows
            // digit five and thirdTextView shows digit one, so a digit's position on screen
            // follows the layout of these views, not the digit's number.
            TextViewBindingAdapter.setText(this.firstTextView, dataDigitFive);
            TextViewBindingAdapter.setText(this.secondTextView, dataDigitFour);
            TextViewBindingAdapter.setText(this.thirdTextView, dataDigitOne);
            TextViewBindingAdapter.setText(this.fourthTextView, dataDigitSix);
            TextViewBindingAdapter.setText(this.fifthTextView, dataDigitThree);
            TextViewBindingAdapter.setText(this.sixthTextView, dataDigitTwo);
            TextViewBindingAdapter.setText(this.seventhTextView, dataPageTitleDataElseDefault);
            TextViewBindingAdapter.setText(this.eighthTextView, dataTransferTitleDataElseDefault);
            TextViewBindingAdapter.setText(this.ninthTextView, dataInstructionTextDataElseDefault);
        }
        // Only invalidateAll sets 0x4, so the listeners are attached on the first pass and after
        // each full invalidation, not on data or view-model changes. For example, the
        // constructor's 0x4 runs both this block and the block above.
        if ((dirtyFlags & 0x4L) != 0) {
            ViewBindings.setClickListener(this.fifthLinearLayout, mCallback3);
            ViewBindings.setClickListener(this.ninthTextView, mCallback2);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): data
        flag 1 (0x2L): viewModel
        flag 2 (0x4L): null
    flag mapping end*/
}
