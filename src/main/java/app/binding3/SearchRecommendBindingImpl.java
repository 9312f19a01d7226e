/*
 * Binding for the search recommendation page. The recycler view and the book source settings card
 * are passed to the base class. On a full rebind, a click listener is put on the info layout; a
 * tap calls openBookSourceSetting on whatever view model is set at that moment. setViewModel sets
 * bit 0x1 and requests a pass, but executeBindings only acts on bit 0x2, so the view model is read
 * at click time rather than during binding.
 */
package app.binding3;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import app.binding.click.IndexedClickListener;

import com.google.android.material.card.MaterialCardView;
import com.solviria.app.page.search.normal.fragment.recommend.SearchRecommendViewModel;
import app.ui.binding.ViewBindings;

public class SearchRecommendBindingImpl extends SearchRecommendBinding implements IndexedClickListener.ClickCallback {
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new SparseIntArray();
        // The recycler view and settings card are found by id into slots 2 and 3; the tagged root
        // and info layout fill slots 0 and 1.
        sViewsWithIds.put(com.solviria.app.R.id.searchRecommendRecyclerView, 2);
        sViewsWithIds.put(com.solviria.app.R.id.bookSourceSettingCardView, 3);
    }
    // views
    private final LinearLayout container;
    private final LinearLayout infoLayout;
    // listeners
    private final View.OnClickListener clickListener;

    // bit 0: viewModel changed, bit 1: full rebind
    private long mDirtyFlags = -1;
    public SearchRecommendBindingImpl(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds));
    }
    private SearchRecommendBindingImpl(
            DataBindingComponent bindingComponent,
             View root,
             Object[] bindings) {
        super(bindingComponent, root, 0
            , (MaterialCardView) bindings[3]
            , (RecyclerView) bindings[2]
        );
        this.container = (LinearLayout) bindings[0];
        this.container.setTag(null);
        this.infoLayout = (LinearLayout) bindings[1];
        this.infoLayout.setTag(null);
        setRootTag(root);
        // listeners
        clickListener = new IndexedClickListener(this, 1);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
            // Only bit 0x2 leads to work in executeBindings; it installs the info layout's
            // listener.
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
        // 58 is the only id accepted, the same one setViewModel notifies with; other ids return
        // false.
        if (58 == variableId) {
            setViewModel((SearchRecommendViewModel) variable);
            variableSet = true;
        } else {
            variableSet = false;
        }
        return variableSet;
    }

    @Override
    public final void onItemClick(int index, View view) {
        // Read when the tap happens, so a view model set after binding still receives the click;
        // with none set the tap does nothing.
        SearchRecommendViewModel thatViewModel = this.mViewModel;
        if (thatViewModel != null) {
            thatViewModel.openBookSourceSetting();
        }
    }

    public void setViewModel(SearchRecommendViewModel ViewModel) {
        this.mViewModel = ViewModel;
        synchronized (this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(58);
        super.requestRebind();
    }

    @Override
    protected void executeBindings() {
        long localDirtyFlags = 0;
        synchronized(this) {
            localDirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // The listener is installed only on a full rebind, which the constructor guarantees
        // through invalidateAll.
        if ((localDirtyFlags & 0x2L) != 0) {
            ViewBindings.setClickListener(this.infoLayout, this.clickListener);
        }
    }
}
