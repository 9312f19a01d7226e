/*
 * Connects the reader page layout to a ReaderViewModel. It maps the 47 slots of the inflated
 * layout into BaseReaderFragmentBinding, then pushes two LiveData states into views. setViewModel,
 * or a change in either LiveData, sets bits in mDirtyFlags and requests a rebind. executeBindings
 * then takes and clears those bits under the lock, re-reads only the sources whose bits are set,
 * and writes visibility, text and click listeners. Four clicks return through onItemClick with a
 * source id and go to the view model or to callbacks in its error state. The included search bar
 * binding, statusBar, shares the lifecycle owner and is invalidated and executed with this one.
 */
package app.reader.databinding;

import android.view.View;

import com.solviria.app.reader.BR;

public class ReaderPageBinding extends BaseReaderFragmentBinding implements listener.PositionClickListener.ClickCallback {

    /**
     * INCLUDES records that slot 1 contains an include of include_search_operate_bar whose binding
     * sits at slot 9. VIEW_INDEX_MAP puts views found by id at slots 10 to 46. Slots below 10 are
     * filled from layout tags and the include.
     */
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts INCLUDES;
    private static final android.util.SparseIntArray VIEW_INDEX_MAP;
    static {
        // 47 is the total slot count and must match the size given to mapBindings in the public
        // constructor.
        INCLUDES = new androidx.databinding.ViewDataBinding.IncludedLayouts(47);
        INCLUDES.setIncludes(1, new String[] {"include_search_operate_bar"}, new int[] {9}, new int[] {com.solviria.app.reader.R.layout.include_search_operate_bar});
        VIEW_INDEX_MAP = new android.util.SparseIntArray();
        VIEW_INDEX_MAP.put(com.solviria.app.reader.R.id.bookmarkPullContainer, 10);
        VIEW_INDEX_MAP.put(com.solviria.app.reader.R.id.readerPullContentHost, 11);
        VIEW_INDEX_MAP.put(com.solviria.app.reader.R.id.pageRenderLayout, 12);
        VIEW_INDEX_MAP.put(com.solviria.app.reader.R.id.pageHeaderLayout, 13);
        VIEW_INDEX_MAP.put(com.solviria.app.reader.R.id.topChapterTv, 14);
        VIEW_INDEX_MAP.put(com.solviria.app.reader.R.id.fragment_content_container, 15);
        VIEW_INDEX_MAP.put(com.solviria.app.reader.R.id.pageFooterStatusLayout, 16);
        VIEW_INDEX_MAP.put(com.solviria.app.reader.R.id.tv_footer_time, 17);
        VIEW_INDEX_MAP.put(com.solviria.app.reader.R.id.iv_footer_battery, 18);
        VIEW_INDEX_MAP.put(com.solviria.app.reader.R.id.viewFooterStatusFillPadding, 19);
        VIEW_INDEX_MAP.put(com.solviria.app.reader.R.id.pageFooterLayout, 20);
        VIEW_INDEX_MAP.put(com.solviria.app.reader.R.id.tv_page_num, 21);
        VIEW_INDEX_MAP.put(com.solviria.app.reader.R.id.viewFooterFillPadding, 22);
        VIEW_INDEX_MAP.put(com.solviria.app.reader.R.id.ivBookmarkCorner, 23);
        VIEW_INDEX_MAP.put(com.solviria.app.reader.R.id.ivBookmarkSide, 24);
        VIEW_INDEX_MAP.put(com.solviria.app.reader.R.id.bookmarkPullForeground, 25);
        VIEW_INDEX_MAP.put(com.solviria.app.reader.R.id.bookmarkPullTextHost, 26);
        VIEW_INDEX_MAP.put(com.solviria.app.reader.R.id.bookmarkPullHintGroup, 27);
        VIEW_INDEX_MAP.put(com.solviria.app.reader.R.id.ivBookmarkPullArrow, 28);
        VIEW_INDEX_MAP.put(com.solviria.app.reader.R.id.tvBookmarkPullHint, 29);
        VIEW_INDEX_MAP.put(com.solviria.app.reader.R.id.bookmarkPullIconHost, 30);
        VIEW_INDEX_MAP.put(com.solviria.app.reader.R.id.ivBookmarkPullIndicator, 31);
        VIEW_INDEX_MAP.put(com.solviria.app.reader.R.id.topContainer, 32);
        VIEW_INDEX_MAP.put(com.solviria.app.reader.R.id.reader_top_menu, 33);
        VIEW_INDEX_MAP.put(com.solviria.app.reader.R.id.bookUploadBar, 34);
        VIEW_INDEX_MAP.put(com.solviria.app.reader.R.id.iv_ai_layout_convert, 35);
        VIEW_INDEX_MAP.put(com.solviria.app.reader.R.id.error_bar_layout, 36);
        VIEW_INDEX_MAP.put(com.solviria.app.reader.R.id.bottomContainer, 37);
        VIEW_INDEX_MAP.put(com.solviria.app.reader.R.id.tts_bottom_menu, 38);
        VIEW_INDEX_MAP.put(com.solviria.app.reader.R.id.aboveTtsBottomMenuContainer, 39);
        VIEW_INDEX_MAP.put(com.solviria.app.reader.R.id.actionContainer, 40);
        VIEW_INDEX_MAP.put(com.solviria.app.reader.R.id.readingModeIv, 41);
        VIEW_INDEX_MAP.put(com.solviria.app.reader.R.id.countdown_toast, 42);
        VIEW_INDEX_MAP.put(com.solviria.app.reader.R.id.jump_back_toast, 43);
        VIEW_INDEX_MAP.put(com.solviria.app.reader.R.id.progression_toast, 44);
        VIEW_INDEX_MAP.put(com.solviria.app.reader.R.id.ttsNavigatorLayout, 45);
        VIEW_INDEX_MAP.put(com.solviria.app.reader.R.id.search_count_toast, 46);
    }
    // views
    private final androidx.appcompat.widget.AppCompatButton mboundView5;
    /**
     * mboundView1, 4, 5 and 6 come from slots 1, 4, 5 and 6 and are not passed to the base class.
     * executeBindings writes message text to mboundView4, sets mboundView5's visibility, and
     * attaches click listeners to mboundView5 and mboundView6.
     */
    private final androidx.appcompat.widget.AppCompatImageView mboundView6;
    private final androidx.constraintlayout.widget.ConstraintLayout mboundView1;
    private final androidx.appcompat.widget.AppCompatTextView mboundView4;
    // OnClickListener
    private final android.view.View.OnClickListener mCallback10;
    /**
     * Built once in the constructor, each with this binding as callback and a number that
     * onItemClick receives as sourceId: mCallback8 uses 1, mCallback9 uses 2, mCallback10 uses 3,
     * mCallback11 uses 4.
     */
    private final android.view.View.OnClickListener mCallback9;
    private final android.view.View.OnClickListener mCallback8;
    private final android.view.View.OnClickListener mCallback11;
    /**
     * The bits mean the following. 0x1: the ReaderUiState LiveData changed. 0x2: the search bar
     * reported a uiState change. 0x4: the UiState LiveData changed. 0x8: a new view model was set.
     * 0x10: full invalidation. The starting -1 is overwritten by invalidateAll inside the
     * constructor.
     */
    private long mDirtyFlags = -1L;

    public ReaderPageBinding(androidx.databinding.DataBindingComponent bindingComponent, View root) {
        // mapBindings walks the inflated tree once and fills a 47-entry array. The private
        // constructor casts each slot to the type the base class expects, so a layout edit that
        // changes a view's type fails here with ClassCastException.
        this(bindingComponent, root, androidx.databinding.ViewDataBinding.mapBindings(bindingComponent, root, 47, INCLUDES, VIEW_INDEX_MAP));
    }
    private ReaderPageBinding(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 3
            , (android.widget.FrameLayout) bindings[39]
            , (android.widget.LinearLayout) bindings[40]
            , (android.widget.LinearLayout) bindings[2]
            , (com.solviria.app.reader.widget.ReaderBookUploadBar) bindings[34]
            , (android.widget.FrameLayout) bindings[10]
            , (android.widget.FrameLayout) bindings[25]
            , (android.widget.LinearLayout) bindings[27]
            , (android.widget.FrameLayout) bindings[30]
            , (android.widget.FrameLayout) bindings[26]
            , (com.solviria.app.reader.widget.ReaderBottomContainer) bindings[37]
            , (com.solviria.app.reader.widget.CountdownToast) bindings[42]
            , (android.widget.LinearLayout) bindings[36]
            , (androidx.fragment.app.FragmentContainerView) bindings[15]
            , (SearchBarBinding) bindings[9]
            , (androidx.appcompat.widget.AppCompatImageView) bindings[8]
            , (androidx.appcompat.widget.AppCompatImageView) bindings[35]
            , (androidx.appcompat.widget.AppCompatImageView) bindings[23]
            , (androidx.appcompat.widget.AppCompatImageView) bindings[28]
            , (androidx.appcompat.widget.AppCompatImageView) bindings[31]
            , (androidx.appcompat.widget.AppCompatImageView) bindings[24]
            , (androidx.appcompat.widget.AppCompatImageView) bindings[18]
            , (androidx.appcompat.widget.AppCompatImageView) bindings[7]
            , (com.solviria.app.reader.widget.JumpBackToast) bindings[43]
            , (android.widget.LinearLayout) bindings[20]
            , (android.widget.LinearLayout) bindings[16]
            , (android.widget.LinearLayout) bindings[13]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[12]
            , (com.solviria.app.reader.widget.ProgressionToast) bindings[44]
            , (com.solviria.app.reader.widget.ReaderPullContentHostLayout) bindings[11]
            , (com.solviria.app.reader.widget.ReaderTopMenu) bindings[33]
            , (androidx.appcompat.widget.AppCompatImageView) bindings[41]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[0]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[46]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[14]
            , (com.solviria.app.reader.widget.ReaderTopContainer) bindings[32]
            , (com.solviria.app.reader.widget.TtsBottomMenu) bindings[38]
            , (com.solviria.app.reader.widget.TtsNavigatorView) bindings[45]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[3]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[29]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[17]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[21]
            , (android.view.View) bindings[22]
            , (android.view.View) bindings[19]
            );
        // Clears the tags that the mapping step used to find these views.
        this.aiLayoutProcessBar.setTag(null);
        // Makes the search bar binding a child of this one, so its rebind requests are routed
        // through this binding.
        setContainedBinding(this.statusBar);
        this.ivAiConversation.setTag(null);
        this.ivShortcut.setTag(null);
        this.mboundView1 = (androidx.constraintlayout.widget.ConstraintLayout) bindings[1];
        this.mboundView1.setTag(null);
        this.mboundView4 = (androidx.appcompat.widget.AppCompatTextView) bindings[4];
        this.mboundView4.setTag(null);
        this.mboundView5 = (androidx.appcompat.widget.AppCompatButton) bindings[5];
        this.mboundView5.setTag(null);
        this.mboundView6 = (androidx.appcompat.widget.AppCompatImageView) bindings[6];
        this.mboundView6.setTag(null);
        this.rootLayout.setTag(null);
        this.tvBookProgress.setTag(null);
        // Stores this binding on the root view, which is how the library later finds an existing
        // binding for that view.
        setRootTag(root);
        // listeners
        this.mCallback10 = new listener.PositionClickListener(this, 3);
        this.mCallback9 = new listener.PositionClickListener(this, 2);
        this.mCallback8 = new listener.PositionClickListener(this, 1);
        this.mCallback11 = new listener.PositionClickListener(this, 4);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Assigns 0x10 rather than OR-ing it. That bit is in every mask tested in
                // executeBindings, so any earlier partial bits would add nothing.
                mDirtyFlags = 0x10L;
        }
        // The search bar is invalidated too, so a single call refreshes both bindings.
        this.statusBar.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        // Work still pending in the included search bar counts as pending here, even when this
        // binding's own flags are zero.
        if (this.statusBar.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable)  {
        // Only BR.viewModel is accepted. For any other id the object is ignored, and false tells
        // the caller the variable is not part of this layout.
        boolean variableSet = true;
        if (BR.viewModel == variableId) {
            setViewModel((com.solviria.app.reader.page.ReaderViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setViewModel(com.solviria.app.reader.page.ReaderViewModel ViewModel) {
        this.mViewModel = ViewModel;
        synchronized(this) {
            // Bit 0x8 lies in both 0x19 and 0x1c, so the next pass re-reads both LiveData sources.
            // Bit 0x10 stays clear, so the click listeners are not reattached; they read
            // mViewModel when clicked anyway.
            mDirtyFlags |= 0x8L;
        }
        notifyPropertyChanged(BR.viewModel);
        // requestRebind schedules executeBindings rather than running it, so several changes in a
        // row are handled in one pass.
        super.requestRebind();
    }

    @Override
    public void setLifecycleOwner(androidx.lifecycle.LifecycleOwner lifecycleOwner) {
        super.setLifecycleOwner(lifecycleOwner);
        // Forwarded so the included search bar observes its own LiveData under the same lifecycle.
        this.statusBar.setLifecycleOwner(lifecycleOwner);
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Local field ids match the slots used with updateLiveDataRegistration: 0 is ReaderUiState
        // and 2 is UiState. Slot 1 reports the SearchBarBinding. Returning true makes the library
        // schedule a rebind; an unknown id returns false and schedules nothing.
        switch (localFieldId) {
            case 0 :
                return onHeaderStateChanged((androidx.lifecycle.LiveData<com.solviria.app.reader.page.uistate.AiLayoutProcessBarUiState>) object, fieldId);
            case 1 :
                return onSearchBarChanged((SearchBarBinding) object, fieldId);
            case 2 :
                return onMenuStateChanged((androidx.lifecycle.LiveData<com.solviria.app.reader.page.uistate.ErrorBarUiState>) object, fieldId);
        }
        return false;
    }
    /**
     * Each of the three handlers sets its own dirty bit only when fieldId equals BR.uiState. Any
     * other fieldId returns false and leaves mDirtyFlags unchanged. The object parameter is never
     * read.
     */
    private boolean onHeaderStateChanged(androidx.lifecycle.LiveData<com.solviria.app.reader.page.uistate.AiLayoutProcessBarUiState> HeaderState, int fieldId) {
        if (fieldId == BR.uiState) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    private boolean onSearchBarChanged(SearchBarBinding SearchBar, int fieldId) {
        if (fieldId == BR.uiState) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }
    private boolean onMenuStateChanged(androidx.lifecycle.LiveData<com.solviria.app.reader.page.uistate.ErrorBarUiState> MenuState, int fieldId) {
        if (fieldId == BR.uiState) {
            synchronized(this) {
                    mDirtyFlags |= 0x4L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Flags are copied and cleared under the lock. A change arriving while bindings run
        // therefore sets fresh bits and leads to another pass instead of being lost.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        java.lang.String uiStateMessage = null;
        com.solviria.app.reader.page.uistate.AiLayoutProcessBarUiState value = null;
        androidx.lifecycle.LiveData<com.solviria.app.reader.page.uistate.ErrorBarUiState> menuState = null;
        com.solviria.app.reader.page.ReaderViewModel ViewModel = mViewModel;
        boolean headerStateIsVisible = false;
        int uiStateCanTryAgainViewVISIBLEViewGONE = 0;
        java.lang.String uiStateMessage3 = null;
        boolean menuStateUIStateCanTryAgain = false;
        com.solviria.app.reader.page.uistate.ErrorBarUiState menuStateUIState = null;
        androidx.lifecycle.LiveData<com.solviria.app.reader.page.uistate.AiLayoutProcessBarUiState> readerUiState = null;

        // 0x1d combines 0x1, 0x4, 0x8 and 0x10, every bit that affects either LiveData read. A
        // pass carrying only 0x2 from the search bar skips to executeBindingsOn.
        if ((dirtyFlags & 0x1dL) != 0) {

            // 0x19 means a ReaderUiState change, a new view model, or full invalidation. Example:
            // after only setViewModel, dirtyFlags is 0x8 and 0x8 & 0x19 = 0x8, so ReaderUiState is
            // fetched again.
            if ((dirtyFlags & 0x19L) != 0) {

                if (ViewModel != null) {
                    // read viewModel.ReaderUiState
                    readerUiState = ViewModel.getReaderUiState();
                }
                // Registering under local field 0 routes later changes of this LiveData to
                // onHeaderStateChanged. When the view model or its LiveData is null, null is
                // registered, which drops any earlier observer in that slot.
                updateLiveDataRegistration(0, readerUiState);

                if (readerUiState != null) {
                    // read viewModel.ReaderUiState.getValue()
                    value = readerUiState.getValue();
                }

                // With no state value, headerStateIsVisible stays false and uiStateMessage stays
                // null, so the bar is hidden and tvBookProgress gets null text.
                if (value != null) {
                    // read viewModel.ReaderUiState.getValue().Message
                    uiStateMessage = value.getMessage();
                    // read viewModel.ReaderUiState.getValue().IsVisible
                    headerStateIsVisible = value.isVisible();
                }
            }

            // 0x1c means a UiState change, a new view model, or full invalidation. That LiveData
            // is registered under local field 2 and is handled by onMenuStateChanged.
            if ((dirtyFlags & 0x1cL) != 0) {

                if (ViewModel != null) {
                    // read viewModel.UiState
                    menuState = ViewModel.getUiState();
                }
                updateLiveDataRegistration(2, menuState);

                if (menuState != null) {
                    // read viewModel.UiState.getValue()
                    menuStateUIState = menuState.getValue();
                }

                // With no state value, CanTryAgain stays false and the message stays null.
                if (menuStateUIState != null) {
                    // read viewModel.UiState.getValue().CanTryAgain
                    menuStateUIStateCanTryAgain = menuStateUIState.getCanTryAgain();
                    // read viewModel.UiState.getValue().Message
                    uiStateMessage3 = menuStateUIState.getMessage();
                }
                if((dirtyFlags & 0x1cL) != 0) {
                    if(menuStateUIStateCanTryAgain) {
                            dirtyFlags |= 0x40L;
                    }
                    else {
                            dirtyFlags |= 0x20L;
                    }
                }

                // read viewModel.UiState.getValue().CanTryAgain ? View.VISIBLE : View.GONE
                uiStateCanTryAgainViewVISIBLEViewGONE = ((menuStateUIStateCanTryAgain) ? (android.view.View.VISIBLE) : (android.view.View.GONE));
            }
        }

        // Writes the ReaderUiState values computed above: visibility of aiLayoutProcessBar and the
        // message in tvBookProgress.
        if ((dirtyFlags & 0x19L) != 0) {
            app.ui.binding.ViewBindings.setVisible(this.aiLayoutProcessBar, headerStateIsVisible);
            adapters.TextBindingAdapter.setText(this.tvBookProgress, uiStateMessage);
        }
        // Listeners are attached only on full invalidation, which the constructor triggers.
        // Because they look up the view model when clicked, a later setViewModel needs no
        // reattachment.
        if ((dirtyFlags & 0x10L) != 0) {
            app.ui.binding.ViewBindings.setClickListener(this.ivShortcut, this.mCallback10);
            app.ui.binding.ViewBindings.setClickListener(this.mboundView5, this.mCallback9);
            app.ui.binding.ViewBindings.setClickListener(this.mboundView6, this.mCallback8);
            app.ui.binding.ViewBindings.setClickListener(this.ivAiConversation, this.mCallback11);
        }
        // Example: when CanTryAgain is true, mboundView5 becomes VISIBLE. When the UiState value
        // is null, mboundView5 becomes GONE and mboundView4 gets null text.
        if ((dirtyFlags & 0x1cL) != 0) {
            adapters.TextBindingAdapter.setText(this.mboundView4, uiStateMessage3);
            this.mboundView5.setVisibility(uiStateCanTryAgainViewVISIBLEViewGONE);
        }
        // Runs the search bar's pending bindings on every pass, after this binding's own writes.
        androidx.databinding.ViewDataBinding.executeBindingsOn(this.statusBar);
    }

    // Listener Stub Implementations
    @Override
    public final void onItemClick(int sourceId, android.view.View callbackArg_0) {
        // Each case copies mViewModel into a local once and checks every link of the chain it
        // reads. A null at any checked step ends the case without calling anything.
        switch(sourceId) {
            // sourceId 2 comes from mCallback9 on mboundView5 and runs the state's TryAgainClick.
            // That button's visibility follows CanTryAgain.
            case 2: {
                // localize variables for thread safety
                // viewModel
                com.solviria.app.reader.page.ReaderViewModel viewModel = mViewModel;
                // viewModel.UiState
                androidx.lifecycle.LiveData<com.solviria.app.reader.page.uistate.ErrorBarUiState> viewModelUiState = null;
                // viewModel.UiState.getValue()
                com.solviria.app.reader.page.uistate.ErrorBarUiState viewModelUiStateValue = null;
                // viewModel.UiState.getValue().TryAgainClick
                kotlin.jvm.functions.Function0<kotlin.Unit> viewModelUiStateValueTryAgainClick = null;
                // viewModel != null
                boolean viewModelJavaLangObjectNull = false;
                // viewModel.UiState.getValue().TryAgainClick != null
                boolean viewModelUiStateValueTryAgainClickJavaLangObjectNull = false;
                // viewModel.UiState.getValue() != null
                boolean viewModelUiStateValueJavaLangObjectNull = false;
                // viewModel.UiState != null
                boolean viewModelUiStateJavaLangObjectNull = false;



                viewModelJavaLangObjectNull = (viewModel) != (null);
                if (viewModelJavaLangObjectNull) {


                    viewModelUiState = viewModel.getUiState();

                    viewModelUiStateJavaLangObjectNull = (viewModelUiState) != (null);
                    if (viewModelUiStateJavaLangObjectNull) {




                        viewModelUiStateValue = viewModelUiState.getValue();

                        viewModelUiStateValueJavaLangObjectNull = (viewModelUiStateValue) != (null);
                        if (viewModelUiStateValueJavaLangObjectNull) {




                            // The callback comes from the state value current at click time, which
                            // may differ from the value last written in executeBindings.
                            viewModelUiStateValueTryAgainClick = viewModelUiStateValue.getTryAgainClick();

                            viewModelUiStateValueTryAgainClickJavaLangObjectNull = (viewModelUiStateValueTryAgainClick) != (null);
                            if (viewModelUiStateValueTryAgainClickJavaLangObjectNull) {


                                // callback invoke
                                viewModelUiStateValueTryAgainClick.invoke();
                            }
                        }
                    }
                }
                break;
            }
            // sourceId 3 comes from mCallback10 on ivShortcut and calls onShortcutClicked on the
            // view model directly.
            case 3: {
                // localize variables for thread safety
                // viewModel
                com.solviria.app.reader.page.ReaderViewModel viewModel = mViewModel;
                // viewModel != null
                boolean viewModelJavaLangObjectNull = false;



                viewModelJavaLangObjectNull = (viewModel) != (null);
                if (viewModelJavaLangObjectNull) {


                    // callback invoke
                    viewModel.onShortcutClicked();
                }
                break;
            }
            // sourceId 1 comes from mCallback8 on mboundView6 and runs the state's CloseClick.
            case 1: {
                // localize variables for thread safety
                // viewModel.UiState.getValue().CloseClick
                kotlin.jvm.functions.Function0<kotlin.Unit> viewModelUiStateValueCloseClick = null;
                // viewModel
                com.solviria.app.reader.page.ReaderViewModel viewModel = mViewModel;
                // viewModel.UiState.getValue()
                com.solviria.app.reader.page.uistate.ErrorBarUiState viewModelUiStateValue = null;
                // viewModel != null
                boolean viewModelJavaLangObjectNull = false;
                // viewModel.UiState
                androidx.lifecycle.LiveData<com.solviria.app.reader.page.uistate.ErrorBarUiState> viewModelUiState = null;
                // viewModel.UiState != null
                boolean viewModelUiStateJavaLangObjectNull = false;
                // viewModel.UiState.getValue() != null
                boolean viewModelUiStateValueJavaLangObjectNull = false;
                // viewModel.UiState.getValue().CloseClick != null
                boolean viewModelUiStateValueCloseClickJavaLangObjectNull = false;



                viewModelJavaLangObjectNull = (viewModel) != (null);
                if (viewModelJavaLangObjectNull) {


                    viewModelUiState = viewModel.getUiState();

                    viewModelUiStateJavaLangObjectNull = (viewModelUiState) != (null);
                    if (viewModelUiStateJavaLangObjectNull) {




                        viewModelUiStateValue = viewModelUiState.getValue();

                        viewModelUiStateValueJavaLangObjectNull = (viewModelUiStateValue) != (null);
                        if (viewModelUiStateValueJavaLangObjectNull) {




                            // Same walk as case 2, ending in CloseClick instead of TryAgainClick.
                            viewModelUiStateValueCloseClick = viewModelUiStateValue.getCloseClick();

                            viewModelUiStateValueCloseClickJavaLangObjectNull = (viewModelUiStateValueCloseClick) != (null);
                            if (viewModelUiStateValueCloseClickJavaLangObjectNull) {


                                // callback invoke
                                viewModelUiStateValueCloseClick.invoke();
                            }
                        }
                    }
                }
                break;
            }
            // sourceId 4 comes from mCallback11 on ivAiConversation and calls onAskAiClicked.
            case 4: {
                // localize variables for thread safety
                // viewModel != null
                boolean viewModelJavaLangObjectNull = false;
                // viewModel
                com.solviria.app.reader.page.ReaderViewModel viewModel = mViewModel;



                viewModelJavaLangObjectNull = (viewModel) != (null);
                if (viewModelJavaLangObjectNull) {


                    // callback invoke
                    viewModel.onAskAiClicked();
                }
                break;
            }
        }
    }
}
