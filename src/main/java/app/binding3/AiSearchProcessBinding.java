/*
 * Shows an AI search title and toggles the process layout from two LiveData values exposed by
 * AISearchResultViewModel. Four bits in mDirtyFlags track what changed: 0x1 the title LiveData,
 * 0x2 the visibility LiveData, 0x4 the view model and 0x8 a full invalidate. setViewModel and
 * onFieldChange set bits, and executeBindings reads only the values whose masks match. It
 * registers on each LiveData it reads, so later emissions come back through onFieldChange, and
 * then writes the text and the visibility.
 */
package app.binding3;

import android.view.View;

import androidx.annotation.Nullable;

import app.ui.binding.ViewBindings;
import rj.AISearchResultLayoutVisible;
import app.image.source.TextSpec;

public class AiSearchProcessBinding extends AiSearchResultBinding  {

    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new android.util.SparseIntArray();
        // Slots 0 and 1, the root layout and the title text, are not listed; they are found by tag
        // and their tags are cleared in the constructor.
        sViewsWithIds.put(com.solviria.app.R.id.loadingView, 2);
        sViewsWithIds.put(com.solviria.app.R.id.searchProcessDataContainer, 3);
        sViewsWithIds.put(com.solviria.app.R.id.searchProcessDataTv, 4);
    }
    private final androidx.appcompat.widget.AppCompatTextView searchTitleText;
    private long mDirtyFlags = -1L;
    public AiSearchProcessBinding(androidx.databinding.DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));
    }
    private AiSearchProcessBinding(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 2 reserves two observed-field slots: slot 0 for the title LiveData and slot 1 for
        // the visibility LiveData.
        super(bindingComponent, root, 2
            , (com.solviria.app.core.uicommon.widget.LoadingView) bindings[2]
            , (android.widget.FrameLayout) bindings[3]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[4]
            , (android.widget.LinearLayout) bindings[0]
            );
        this.searchTitleText = (androidx.appcompat.widget.AppCompatTextView) bindings[1];
        this.searchTitleText.setTag(null);
        this.searchProcessLayout.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x8L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            return mDirtyFlags != 0;
        }
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        if (61 == variableId) {
            setViewModel((com.solviria.app.page.search.normal.fragment.result.ai.AISearchResultViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setViewModel(@Nullable com.solviria.app.page.search.normal.fragment.result.ai.AISearchResultViewModel ViewModel) {
        this.mViewModel = ViewModel;
        synchronized(this) {
            // Bit 0x4 lies in both masks 0xd and 0xe, so a new view model re-reads and
            // re-registers both LiveData values.
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(61);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // localFieldId is the slot given to updateLiveDataRegistration; returning true tells the
        // caller a rebind is needed.
        switch (localFieldId) {
            case 0 :
                return onSearchDataChanged((androidx.lifecycle.LiveData<TextSpec>) object, fieldId);
            case 1 :
                return onStatusChanged((androidx.lifecycle.LiveData<AISearchResultLayoutVisible>) object, fieldId);
        }
        return false;
    }
    private boolean onSearchDataChanged(androidx.lifecycle.LiveData<TextSpec> SearchData, int fieldId) {
        // Only fieldId 0 sets the title bit; any other id leaves the flags alone and returns
        // false.
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    private boolean onStatusChanged(androidx.lifecycle.LiveData<AISearchResultLayoutVisible> Status, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        AISearchResultLayoutVisible statusGetValue = null;
        androidx.lifecycle.LiveData<AISearchResultLayoutVisible> status = null;
        java.lang.CharSequence searchDataGetValueGetResolveGetContextNullSearchDataGetValueResolveGetContext = null;
        androidx.lifecycle.LiveData<TextSpec> searchData = null;
        com.solviria.app.page.search.normal.fragment.result.ai.AISearchResultViewModel viewModel = mViewModel;
        TextSpec searchDataGetValue = null;
        boolean statusGetValueGetShowProcessLayout = false;


        // 0xf is the union of all four bits; with no bit set, both LiveData reads are skipped.
        if ((dirtyFlags & 0xfL) != 0) {


            // 0xd is 0x8, 0x4 and 0x1: an invalidate, a new view model or a title emission. For
            // example, a lone visibility emission gives 0x2, and 0x2 & 0xd is 0, so the title is
            // not re-read.
            if ((dirtyFlags & 0xdL) != 0) {

                    if (viewModel != null) {
                        // read viewModel.getTitleLive()
                        searchData = viewModel.getTitleLive();
                    }
                    // Called even when searchData is null, so slot 0's registration is updated on
                    // every pass through this branch.
                    updateLiveDataRegistration(0, searchData);


                    if (searchData != null) {
                        // read viewModel.getTitleLive().getValue()
                        searchDataGetValue = searchData.getValue();
                    }


                    // With no view model, no LiveData or no current value, the text stays null and
                    // the title view is given null text.
                    if (searchDataGetValue != null) {
                        // read viewModel.getTitleLive().getValue().resolve(getRoot().getContext())
                        searchDataGetValueGetResolveGetContextNullSearchDataGetValueResolveGetContext = searchDataGetValue.resolve(getRoot().getContext());
                    }
            }
            // 0xe is 0x8, 0x4 and 0x2; a lone title emission (0x1) does not reach this branch.
            if ((dirtyFlags & 0xeL) != 0) {

                    if (viewModel != null) {
                        // read viewModel.getLayoutVisibleLive()
                        status = viewModel.getLayoutVisibleLive();
                    }
                    updateLiveDataRegistration(1, status);


                    if (status != null) {
                        // read viewModel.getLayoutVisibleLive().getValue()
                        statusGetValue = status.getValue();
                    }


                    // A missing view model, LiveData or value leaves showProcessLayout false.
                    if (statusGetValue != null) {
                        // read viewModel.getLayoutVisibleLive().getValue().getShowProcessLayout()
                        statusGetValueGetShowProcessLayout = statusGetValue.getShowProcessLayout();
                    }
            }
        }
        if ((dirtyFlags & 0xdL) != 0) {

            // Uses the same 0xd mask as the read, so the text is written only when it was
            // recomputed.
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.searchTitleText, searchDataGetValueGetResolveGetContextNullSearchDataGetValueResolveGetContext);
        }
        if ((dirtyFlags & 0xeL) != 0) {

            // Uses the same mask as the status read; when no value was found, false is passed.
            ViewBindings.setVisible(this.searchProcessLayout, statusGetValueGetShowProcessLayout);
        }
    }
}
