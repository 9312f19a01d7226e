/*
 * Binds one search recommendation record row. The text view shows the record's resolved content,
 * and taps on the frame and on the action container are routed back to the record's state object.
 * A dirty-flag word tracks what needs binding: setItem ORs in 0x1 and invalidateAll sets 0x2.
 * executeBindings takes and clears those flags under the lock, then applies only the parts they
 * call for. Each listener carries its own index into onItemClick, and that index alone picks which
 * record method runs.
 */
package app.binding3;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import app.binding.click.IndexedClickListener;
import app.image.source.TextSpec;
import app.search.state.SearchRecommendUiState;
import app.ui.binding.ViewBindings;
import com.google.android.material.card.MaterialCardView;

public class ActionTextItemBinding extends ItemFrameTextBinding implements IndexedClickListener.ClickCallback {
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = null;
    }
    // views
    private final MaterialCardView container;
    private final ConstraintLayout actionContainer;
    // listeners
    private final View.OnClickListener firstClickListener;
    private final View.OnClickListener secondClickListener;

    // bit 0: item changed, bit 1: full rebind
    private long mDirtyFlags = -1;
    public ActionTextItemBinding(DataBindingComponent bindingComponent, View root) {
        // Fills a four-slot array from the layout's tagged views, which the private constructor
        // casts by index: 0 is the card, 1 the action container, 2 the text and 3 the frame.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds));
    }
    private ActionTextItemBinding(
            DataBindingComponent bindingComponent,
             View root,
             Object[] bindings) {
        super(bindingComponent, root, 0
            , (FrameLayout) bindings[3]
            , (AppCompatTextView) bindings[2]
        );
        // The binding tags on these views are only needed while mapBindings runs. They are cleared
        // once each view is held in a field.
        this.frame.setTag(null);
        this.text.setTag(null);
        this.container = (MaterialCardView) bindings[0];
        this.container.setTag(null);
        this.actionContainer = (ConstraintLayout) bindings[1];
        this.actionContainer.setTag(null);
        setRootTag(root);
        // listeners
        firstClickListener = new IndexedClickListener(this, 2);
        secondClickListener = new IndexedClickListener(this, 1);
        // Marks a full rebind, so the first executeBindings installs both listeners even if
        // setItem is never called.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
            // Assigns rather than ORs. A pending 0x1 is still covered because executeBindings
            // tests item work against the mask 0x3.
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
        // Only id 59, the same id setItem notifies with, is accepted; any other id returns false
        // and leaves this binding untouched.
        if (59 == variableId) {
            setItem((SearchRecommendUiState.RecordUiState) variable);
            variableSet = true;
        } else {
            variableSet = false;
        }
        return variableSet;
    }
    public void setItem(SearchRecommendUiState.RecordUiState Item) {
        this.mViewModel = Item;
        synchronized (this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(59);
        // Schedules a pass rather than binding at once, so several setItem calls before the next
        // frame collapse into one executeBindings.
        super.requestRebind();
    }

    @Override
    protected void executeBindings() {
        long localDirtyFlags = 0;
        // Copying and zeroing the flags under the lock means a setItem that arrives while views
        // are being set marks a fresh pass instead of being lost.
        synchronized(this) {
            localDirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        SearchRecommendUiState.RecordUiState item = this.mViewModel;
        // Either bit triggers text binding. After the constructor alone the flags are 0x2, so the
        // text is set to null even with no item.
        long itemDirtyFlags = (localDirtyFlags) & (0x3L);
        CharSequence itemContentText = null;
        if (itemDirtyFlags != 0) {
            TextSpec itemContent;
            if (item != null) {
                itemContent = item.getContent();
            } else {
                itemContent = null;
            }
            if (itemContent != null) {
                itemContentText = itemContent.resolve(getRoot().getContext());
            }
        }
        // The listeners do not depend on the item, so a pass caused only by setItem (flags 0x1)
        // skips reinstalling them.
        if ((localDirtyFlags & 0x2L) != 0) {
            ViewBindings.setClickListener(this.frame, this.firstClickListener);
            ViewBindings.setClickListener(this.actionContainer, this.secondClickListener);
        }
        if (itemDirtyFlags != 0) {
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.text, itemContentText);
        }
    }

    @Override
    public final void onItemClick(int index, View view) {
        switch (index) {
            case 1: {
                // mViewModel is read at click time, so a tap always acts on the record most
                // recently passed to setItem; with no record the tap does nothing.
                SearchRecommendUiState.RecordUiState thatViewModel = this.mViewModel;
                if (thatViewModel != null) {
                    thatViewModel.performClickItem();
                }
            }
            break;
            case 2: {
                SearchRecommendUiState.RecordUiState thatViewModel = this.mViewModel;
                if (thatViewModel != null) {
                    thatViewModel.performClickDelete();
                }
            }
        }
    }
}
