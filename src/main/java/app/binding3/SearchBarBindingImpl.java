/*
 * Binds a search bar card to a SearchBooksViewModel. The edit text shows the view model's search
 * text and sends edits back to it, while the two icons and the edit text's enabled state follow a
 * SearchBarUiState. Clicks on the edit text and on either icon look up the current
 * SearchBarUiState and invoke the Function0 action it carries. onFieldChange only marks bits in
 * mDirtyFlags; executeBindings later snapshots them and refreshes the matching views, attaching
 * listeners only on the full pass that the constructor requests.
 */
package app.binding3;

import android.text.Editable;
import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.lifecycle.LiveData;

import app.binding.click.IndexedClickListener;
import app.binding.click.IndexedTextWatcher;
import com.google.android.material.card.MaterialCardView;
import com.solviria.app.core.uicommon.edittext.ActionEditText;
import com.solviria.app.page.search.normal.SearchBooksViewModel;
import kotlin.jvm.functions.Function0;
import kotlin.Unit;
import app.ui.state2.SearchBarUiState;
import app.ui.binding.ViewBindings;

/**
 * Implements both callbacks so that the indexed listeners built in the constructor route clicks
 * (indexes 2–4) and text changes (index 1) back here.
 */
public class SearchBarBindingImpl extends SearchBarBinding implements IndexedClickListener.ClickCallback, IndexedTextWatcher.TextChangeCallback {
    /**
     * Both are null: this layout has no included layouts and no id-only views for mapBindings to
     * map.
     */
    @Nullable
    private static final ViewDataBinding.IncludedLayouts INCLUDES = null;
    @Nullable
    private static final SparseIntArray VIEWS_WITH_IDS = null;
    private final View.OnClickListener clickListener;
    private final View.OnClickListener clickListener1;
    // Bits 0-1: observed fields, bit 2: view model, bit 3: full rebind.
    private long mDirtyFlags;
    private final View.OnClickListener clickListener2;
    /**
     * Listens only to afterTextChanged and is installed once, on the full rebind.
     */
    private final androidx.databinding.adapters.TextViewBindingAdapter.AfterTextChanged changeListener;

    public SearchBarBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View view) {
        // The four slots are the card root, the edit text and the two icons, which the private
        // constructor unpacks by index.
        this(bindingComponent, view, ViewDataBinding.mapBindings(bindingComponent, view, 4, INCLUDES, VIEWS_WITH_IDS));
    }

    /**
     * Local field 0 is the search text LiveData; only field id 0 sets value 1 and asks for a
     * rebind.
     */
    private boolean onChangeModelKeyword(LiveData<String> liveData, int i) {
        if (i == 0) {
            synchronized (this) {
                this.mDirtyFlags |= 1;
            }
            return true;
        }
        return false;
    }

    /**
     * Local field 1 is the search bar state; value 2 makes executeBindings recompute the enabled
     * flag and both icons' visibility and images.
     */
    private boolean onChangeModelResultState(LiveData<SearchBarUiState> liveData, int i) {
        if (i != 0) {
            return false;
        }
        synchronized (this) {
            this.mDirtyFlags |= 2;
        }
        return true;
    }

    /**
     * Sets the full-rebind value 8, which every mask includes, so the next pass rewrites the text,
     * the state and the listeners.
     */
    @Override
    public void invalidateAll() {
        synchronized (this) {
            this.mDirtyFlags = 8L;
        }
        requestRebind();
    }

    @Override
    protected boolean onFieldChange(int i, Object obj, int i2) {
        if (i == 0) {
            return onChangeModelKeyword((LiveData) obj, i2);
        }
        if (i != 1) {
            return false;
        }
        return onChangeModelResultState((LiveData) obj, i2);
    }

    /**
     * Accepts only variable id 55, the same id that setViewModel announces.
     */
    @Override
    public boolean setVariable(int i, @Nullable Object obj) {
        if (55 != i) {
            return false;
        }
        setViewModel((SearchBooksViewModel) obj);
        return true;
    }

    /**
     * Index 2 is the edit text, 3 is clearIcon and 4 is searchIcon. Each click reads the state's
     * current value rather than the last bound one, and does nothing if the view model, the
     * LiveData, its value or the chosen action is null.
     */
    @Override
    public final void onItemClick(int i, View view) {
        Function0<Unit> onClickStopSearchAction;
        Function0<Unit> onClickSearchAction;
        Function0<Unit> onClickSearchInputAction;
        if (i != 2) {
            if (i != 3) {
                if (i == 4) {
                    SearchBooksViewModel searchBooksViewModel = this.mViewModel;
                    if (searchBooksViewModel != null) {
                        LiveData<SearchBarUiState> searchBarStateData = searchBooksViewModel.getSearchBarStateData();
                        SearchBarUiState value = searchBarStateData != null ? searchBarStateData.getValue() : null;
                        if (value == null || (onClickStopSearchAction = value.getOnClickStopSearchAction()) == null) {
                            return;
                        }
                        onClickStopSearchAction.invoke();
                        return;
                    }
                    return;
                }
                return;
            }
            SearchBooksViewModel searchBooksViewModel2 = this.mViewModel;
            if (searchBooksViewModel2 != null) {
                LiveData<SearchBarUiState> searchBarStateData2 = searchBooksViewModel2.getSearchBarStateData();
                SearchBarUiState value2 = searchBarStateData2 != null ? searchBarStateData2.getValue() : null;
                if (value2 == null || (onClickSearchAction = value2.getOnClickSearchAction()) == null) {
                    return;
                }
                onClickSearchAction.invoke();
                return;
            }
            return;
        }
        SearchBooksViewModel searchBooksViewModel3 = this.mViewModel;
        if (searchBooksViewModel3 != null) {
            LiveData<SearchBarUiState> searchBarStateData3 = searchBooksViewModel3.getSearchBarStateData();
            SearchBarUiState value3 = searchBarStateData3 != null ? searchBarStateData3.getValue() : null;
            if (value3 == null || (onClickSearchInputAction = value3.getOnClickSearchInputAction()) == null) {
                return;
            }
            onClickSearchInputAction.invoke();
        }
    }

    /**
     * Every afterTextChanged hands the live Editable to the view model; the index is not needed
     * because only one watcher exists. Edits are dropped while no view model is set.
     */
    @Override
    public final void onTextChanged(int i, Editable editable) {
        SearchBooksViewModel searchBooksViewModel = this.mViewModel;
        if (searchBooksViewModel != null) {
            searchBooksViewModel.onSearchBooksTextChanged(editable);
        }
    }

    /**
     * The field is stored before value 4 is set, so the requested rebind re-registers both
     * LiveData values on the new instance.
     */
    @Override
    public void setViewModel(@Nullable SearchBooksViewModel searchBooksViewModel) {
        this.mViewModel = searchBooksViewModel;
        synchronized (this) {
            this.mDirtyFlags |= 4;
        }
        notifyPropertyChanged(55);
        super.requestRebind();
    }

    @Override
    protected void executeBindings() {
        long j;
        // Reads and clears the flags together, so anything marked later waits for the next pass.
        synchronized (this) {
            j = this.mDirtyFlags;
            this.mDirtyFlags = 0L;
        }
        SearchBooksViewModel searchBooksViewModel = this.mViewModel;
        boolean searchEditTextEnabled = false;
        int stopSearchBtnImgResId = 0;
        boolean startSearchBtnVisible = false;
        int startSearchBtnImgResId = 0;
        boolean stopSearchBtnVisible = false;
        String str = null;
        // 15 is every bit; 13 is text plus view model plus full rebind, and 14 is state plus the
        // same two. Example: the state emits, j = 2, only the 14 branch runs, and the typed text
        // is left alone.
        if ((j & 15) != 0) {
            if ((j & 13) != 0) {
                LiveData<String> searchTextData = searchBooksViewModel != null ? searchBooksViewModel.getSearchTextData() : null;
                updateLiveDataRegistration(0, searchTextData);
                if (searchTextData != null) {
                    str = searchTextData.getValue();
                }
            }
            if ((j & 14) != 0) {
                LiveData<SearchBarUiState> searchBarStateData = searchBooksViewModel != null ? searchBooksViewModel.getSearchBarStateData() : null;
                updateLiveDataRegistration(1, searchBarStateData);
                // With a null view model or state the defaults stand: the edit text is disabled,
                // both icons are hidden, and both are given resource id 0.
                SearchBarUiState value = searchBarStateData != null ? searchBarStateData.getValue() : null;
                if (value != null) {
                    searchEditTextEnabled = value.getSearchEditTextEnabled();
                    stopSearchBtnImgResId = value.getStopSearchBtnImgResId();
                    startSearchBtnVisible = value.getStartSearchBtnVisible();
                    startSearchBtnImgResId = value.getStartSearchBtnImgResId();
                    stopSearchBtnVisible = value.getStopSearchBtnVisible();
                }
            }
        }
        if ((14 & j) != 0) {
            this.searchEditText.setEnabled(searchEditTextEnabled);
            ViewBindings.setVisible(this.clearIcon, startSearchBtnVisible);
            // clearIcon takes the start-search values and searchIcon the stop-search values; the
            // click indexes follow the same views, 3 and 4.
            ViewBindings.setImageResourceOrClear(this.clearIcon, startSearchBtnImgResId);
            ViewBindings.setVisible(this.searchIcon, stopSearchBtnVisible);
            ViewBindings.setImageResourceOrClear(this.searchIcon, stopSearchBtnImgResId);
        }
        if ((13 & j) != 0) {
            // TextViewBindingAdapter.setText skips the update when the text is unchanged, so
            // echoing the watcher's own edit back through the search text does not rewrite the
            // field.
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.searchEditText, str);
        }
        // Listeners are attached once, on the full rebind.
        if ((j & 8) != 0) {
            ViewBindings.setClickListener(this.searchEditText, this.clickListener2);
            androidx.databinding.adapters.TextViewBindingAdapter.setTextWatcher(this.searchEditText, null, null, this.changeListener, null);
            ViewBindings.setClickListener(this.clearIcon, this.clickListener);
            ViewBindings.setClickListener(this.searchIcon, this.clickListener1);
        }
    }

    /**
     * There are no contained bindings, so pending work means only a non-zero flag set.
     */
    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            return this.mDirtyFlags != 0;
        }
    }

    /**
     * Passes 2 local fields to super, matching ids 0 and 1 in onFieldChange, and setTag(null)
     * clears the binding tags on the four views. invalidateAll comes last because the full pass it
     * requests attaches the listeners built just above.
     */
    private SearchBarBindingImpl(DataBindingComponent bindingComponent, View view, Object[] objArr) {
        super(bindingComponent, view, 2, (MaterialCardView) objArr[0], (ActionEditText) objArr[1], (AppCompatImageView) objArr[2], (AppCompatImageView) objArr[3]);
        this.mDirtyFlags = -1L;
        this.searchBooksCardView.setTag(null);
        this.searchEditText.setTag(null);
        this.clearIcon.setTag(null);
        this.searchIcon.setTag(null);
        setRootTag(view);
        this.clickListener = new IndexedClickListener(this, 3);
        this.clickListener1 = new IndexedClickListener(this, 4);
        this.changeListener = new IndexedTextWatcher(this, 1);
        this.clickListener2 = new IndexedClickListener(this, 2);
        invalidateAll();
    }
}
