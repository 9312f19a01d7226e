/*
 * Binds a library title bar to the sort-state LiveData of the home view model, switching between a
 * normal title layout and a selection layout with select-all and cancel actions. Setting the view
 * model (variable id 32) or a LiveData change marks the binding dirty. executeBindings then
 * re-reads the current state, derives visibilities and resolved texts, and applies them to every
 * bar view at once. The two click listeners installed on invalidate fetch the state again at tap
 * time and run its select-all or cancel callback, so they act on the latest value instead of the
 * one last bound.
 */
package app.binding3;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.lifecycle.LiveData;

import com.solviria.app.page.home.HomeViewModel;

import app.binding.click.IndexedClickListener;
import kotlin.jvm.functions.Function0;
import app.image.source.TextSpec;
import kotlin.Unit;
import app.ui.binding.ViewBindings;
import app.ui.state.HomeAllBooksTitleBarUiState;

public class LibraryHomeBinding extends AppBarBinding implements IndexedClickListener.ClickCallback {

    @Nullable
    private static final IncludedLayouts sIncludes = null;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new SparseIntArray();
        // Slots 7 to 11 are views without binding expressions, located by id; slots 0 to 6 are the
        // views the bindings write to.
        sViewsWithIds.put(com.solviria.app.R.id.library_actions, 7);
        sViewsWithIds.put(com.solviria.app.R.id.ll_library_search, 8);
        sViewsWithIds.put(com.solviria.app.R.id.ll_library_sort, 9);
        sViewsWithIds.put(com.solviria.app.R.id.llLibraryMore, 10);
        sViewsWithIds.put(com.solviria.app.R.id.ivLibraryMore, 11);
    }
    // views
    @NonNull
    private final LinearLayout actionsLayout;
    @NonNull
    private final AppCompatTextView titleText2;
    @NonNull
    private final View.OnClickListener firstClickListener;
    @NonNull
    private final View.OnClickListener secondClickListener;

    public LibraryHomeBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 12, sIncludes, sViewsWithIds));
    }
    private LibraryHomeBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // One local field is reserved for the observed sort-state LiveData.
        super(bindingComponent, root, 1
            , (AppCompatImageView) bindings[11]
            , (FrameLayout) bindings[7]
            , (LinearLayout) bindings[2]
            , (ConstraintLayout) bindings[0]
            , (AppCompatTextView) bindings[3]
            , (AppCompatTextView) bindings[4]
            , (LinearLayout) bindings[10]
            , (LinearLayout) bindings[8]
            , (LinearLayout) bindings[9]
            , (AppCompatTextView) bindings[1]
            );
        this.libraryLeftBack.setTag(null);
        this.rootLayout.setTag(null);
        this.subtitleText.setTag(null);
        this.titleText.setTag(null);
        this.titleText2 = (AppCompatTextView) bindings[5];
        this.titleText2.setTag(null);
        this.actionsLayout = (LinearLayout) bindings[6];
        this.actionsLayout.setTag(null);
        this.footerText.setTag(null);
        setRootTag(root);
        // listeners
        firstClickListener = new IndexedClickListener(this, 1);
        secondClickListener = new IndexedClickListener(this, 2);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
            // Bit 0x4 is full invalidate, 0x2 a new view model and 0x1 a change in the sort-state
            // LiveData.
            mDirtyFlags = 0x4L;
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
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        if (32 == variableId) {
            setViewModel((HomeViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setViewModel(@Nullable HomeViewModel ViewModel) {
        // Marks bit 0x2 and notifies listeners of property 32 before scheduling the rebind that
        // re-reads the sort state.
        this.viewModel = ViewModel;
        synchronized(this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(32);
        super.requestRebind();
    }

    @Override
    @SuppressWarnings("unchecked")
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                // Local field 0 is the sort-state LiveData registered in executeBindings; no other
                // field is observed.
                return onChangeViewModelSortState((LiveData<HomeAllBooksTitleBarUiState>) object, fieldId);
        }
        return false;
    }
    /**
     * Only fieldId 0 marks the state dirty; other ids return false, so no rebind follows.
     */
    private boolean onChangeViewModelSortState(LiveData<HomeAllBooksTitleBarUiState> ViewModelSortState, int fieldId) {
        switch (fieldId) {
            case 0: {
                    synchronized (this) {
                            mDirtyFlags |= 0x1L;
                    }
                return true;
            }
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Flags are copied and cleared under the lock, so a change arriving during this pass sets
        // fresh bits and triggers another pass instead of being lost.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // localize variables for thread safety
        HomeViewModel viewModel = this.viewModel;
        CharSequence titleValue = null;
        CharSequence selectAllTextValue = null;
        int backButtonVisibility = 0;
        int displayModeSwitchBtnVisibility = 0;
        int cancelHiddenVisibility = 0;
        int cancelShownVisibility = 0;
        int selectAllVisibility = 0;

        // Any of the three bits forces a full recompute, because every bound value derives from
        // the one state object.
        if ((dirtyFlags & 0x7L) != 0) {
            LiveData<HomeAllBooksTitleBarUiState> viewModelSortState = null;
            if (viewModel != null) {
                viewModelSortState = viewModel.getSortState();
            }
            // Moves the observer on local field 0 to the current LiveData, or drops it when the
            // model or its LiveData is null; LiveData is only observed once a lifecycle owner is
            // set on this binding.
            updateLiveDataRegistration(0, viewModelSortState);

            HomeAllBooksTitleBarUiState viewModelSortStateGetValue = null;
            if (viewModelSortState != null) {
                viewModelSortStateGetValue = viewModelSortState.getValue();
            }

            boolean showBackButton = false;
            boolean showDisplayModeSwitchBtn = false;
            boolean showCancel = false;
            TextSpec title = null;
            boolean showSelectAll = false;
            TextSpec selectAllText = null;
            // A null state leaves every flag false and both texts null, so the back button, title,
            // second title and footer are gone, the subtitle is visible with null text and the
            // action row is invisible.
            if (viewModelSortStateGetValue != null) {
                showBackButton = viewModelSortStateGetValue.getShowBackButton();
                showDisplayModeSwitchBtn = viewModelSortStateGetValue.getShowDisplayModeSwitchBtn();
                showCancel = viewModelSortStateGetValue.getShowCancel();
                title = viewModelSortStateGetValue.getTitle();
                showSelectAll = viewModelSortStateGetValue.getShowSelectAll();
                selectAllText = viewModelSortStateGetValue.getSelectAllText();
            }

            if ((dirtyFlags & 0x7L) != 0) {
                dirtyFlags |= showBackButton ? 0x10L : 0x8L;
            }
            if ((dirtyFlags & 0x7L) != 0) {
                dirtyFlags |= showDisplayModeSwitchBtn ? 0x100L : 0x80L;
            }
            if ((dirtyFlags & 0x7L) != 0) {
                dirtyFlags |= showCancel ? 0x440L : 0x220L;
            }
            if ((dirtyFlags & 0x7L) != 0) {
                dirtyFlags |= showSelectAll ? 0x1000L : 0x800L;
            }

            // The action row uses INVISIBLE rather than GONE, so it keeps its space in the layout
            // when hidden.
            backButtonVisibility = showBackButton ? View.VISIBLE : View.GONE;
            displayModeSwitchBtnVisibility = showDisplayModeSwitchBtn ? View.VISIBLE : View.INVISIBLE;
            // The two cancel visibilities are complements: with showCancel true the subtitle is
            // GONE and both title views are VISIBLE; with false it is the reverse.
            cancelHiddenVisibility = showCancel ? View.GONE : View.VISIBLE;
            cancelShownVisibility = showCancel ? View.VISIBLE : View.GONE;
            selectAllVisibility = showSelectAll ? View.VISIBLE : View.GONE;

            // Texts are resolved against the root view's context; a null spec leaves the text
            // null.
            if (title != null) {
                titleValue = title.resolve(getRoot().getContext());
            }
            if (selectAllText != null) {
                selectAllTextValue = selectAllText.resolve(getRoot().getContext());
            }
        }
        if ((dirtyFlags & 0x7L) != 0) {
            this.libraryLeftBack.setVisibility(backButtonVisibility);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.subtitleText, titleValue);
            this.subtitleText.setVisibility(cancelHiddenVisibility);
            // The same resolved title goes to both subtitleText and titleText, and showCancel
            // decides which one shows.
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.titleText, titleValue);
            this.titleText.setVisibility(cancelShownVisibility);
            this.titleText2.setVisibility(cancelShownVisibility);
            this.actionsLayout.setVisibility(displayModeSwitchBtnVisibility);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.footerText, selectAllTextValue);
            this.footerText.setVisibility(selectAllVisibility);
        }
        // Listeners are attached only on invalidate because they read the state at tap time;
        // titleText2 gets the cancel listener and footerText the select-all one.
        if ((dirtyFlags & 0x4L) != 0) {
            ViewBindings.setClickListener(this.titleText2, this.secondClickListener);
            ViewBindings.setClickListener(this.footerText, this.firstClickListener);
        }
    }
    // Listener Stub Implementations
    @Override
    public final void onItemClick(int sourceId, View callbackArg_0) {
        // localize variables for thread safety
        if (sourceId == 1) {
            // Each level is checked for null, so a tap with no model, no LiveData, no value or no
            // action does nothing.
            HomeViewModel viewModel = this.viewModel;
            if (viewModel != null) {
                LiveData<HomeAllBooksTitleBarUiState> viewModelSortState = viewModel.getSortState();
                if (viewModelSortState != null) {
                    HomeAllBooksTitleBarUiState viewModelSortStateGetValue = viewModelSortState.getValue();
                    if (viewModelSortStateGetValue != null) {
                        Function0<Unit> viewModelSortStateGetValueClickSelectAllAction = viewModelSortStateGetValue.getClickSelectAllAction();
                        if (viewModelSortStateGetValueClickSelectAllAction != null) {
                            viewModelSortStateGetValueClickSelectAllAction.invoke();
                        }
                    }
                }
            }
        }
        else if (sourceId == 2) {
            // Same lookup as source 1, but it runs the cancel action.
            HomeViewModel viewModel = this.viewModel;
            if (viewModel != null) {
                LiveData<HomeAllBooksTitleBarUiState> viewModelSortState = viewModel.getSortState();
                if (viewModelSortState != null) {
                    HomeAllBooksTitleBarUiState viewModelSortStateGetValue = viewModelSortState.getValue();
                    if (viewModelSortStateGetValue != null) {
                        Function0<Unit> viewModelSortStateGetValueClickCancelAction = viewModelSortStateGetValue.getClickCancelAction();
                        if (viewModelSortStateGetValueClickCancelAction != null) {
                            viewModelSortStateGetValueClickCancelAction.invoke();
                        }
                    }
                }
            }
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
