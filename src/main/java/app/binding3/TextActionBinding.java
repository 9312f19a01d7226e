/*
 * Binds a single text action row: a frame whose whole area is clickable and a text view showing
 * the presenter's text. The presenter, set under variable id 38, supplies a TextSpec. That spec is
 * resolved against the root view's context on each pass where the presenter or a full invalidate
 * is pending. Taps call the presenter that is current at click time.
 */
package app.binding3;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.DataBindingComponent;

import app.binding.click.IndexedClickListener;
import app.image.source.TextSpec;
import app.ui.binding.ViewBindings;
import app.search.ui.SearchResultMoreUiState;

public class TextActionBinding extends PresenterBinding implements IndexedClickListener.ClickCallback {

    @Nullable
    private static final IncludedLayouts sIncludes = null;
    @Nullable
    private static final SparseIntArray sViewsWithIds = null;
    // views
    @NonNull
    private final AppCompatTextView actionText;
    @NonNull
    private final FrameLayout frameLayout;
    @NonNull
    private final View.OnClickListener clickListener;

    public TextActionBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        // Two slots from the layout itself, with no id map: 0 is the frame and 1 the text view.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 2, sIncludes, sViewsWithIds));
    }
    private TextActionBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The parent type receives no views; this class keeps its own references.
        super(bindingComponent, root, 0
            );
        this.frameLayout = (FrameLayout) bindings[0];
        this.frameLayout.setTag(null);
        this.actionText = (AppCompatTextView) bindings[1];
        this.actionText.setTag(null);
        setRootTag(root);
        // listeners
        clickListener = new IndexedClickListener(this, 1);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
            // Bit 0x2 is full invalidate and bit 0x1 a new presenter, so mask 0x3 means either.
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
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        if (38 == variableId) {
            setPresenter((SearchResultMoreUiState) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setPresenter(@Nullable SearchResultMoreUiState Presenter) {
        // Marks bit 0x1 and notifies property 38 so the next pass re-resolves the text.
        this.presenter = Presenter;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(38);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // localize variables for thread safety
        SearchResultMoreUiState presenter = this.presenter;
        long presenterDirtyFlags = dirtyFlags & 0x3L;
        CharSequence presenterTitleResolveActionTextGetContext = null;
        // A null presenter or a null text spec leaves the resolved text null, and that null is
        // passed to the text view as is.
        if (presenterDirtyFlags != 0) {
            TextSpec presenterTitle = null;
            if (presenter != null) {
                presenterTitle = presenter.getText();
            }
            if (presenterTitle != null) {
                presenterTitleResolveActionTextGetContext = presenterTitle.resolve(getRoot().getContext());
            }
        }
        if ((dirtyFlags & 0x2L) != 0) {
            // The listener sits on the frame, not the text, so taps anywhere in the row count; it
            // is set only on invalidate because it reads the presenter at tap time.
            ViewBindings.setClickListener(this.frameLayout, this.clickListener);
        }
        if (presenterDirtyFlags != 0) {
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.actionText, presenterTitleResolveActionTextGetContext);
        }
    }
    // Listener Stub Implementations
    @Override
    public final void onItemClick(int sourceId, View callbackArg_0) {
        // localize variables for thread safety
        SearchResultMoreUiState presenter = this.presenter;
        // Without a presenter the tap is ignored.
        if (presenter != null) {
            presenter.invokeClickAction();
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
