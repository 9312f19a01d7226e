/*
 * Binds a book search-result card to a SearchBookItemUiState held in the base-class field
 * progressState. Nothing is observed, so views change only when setCardViewModel sets flag 0x1 or
 * invalidateAll sets flag 0x2. executeBindings reads the cover, several TextSpec values and two
 * booleans from the state, and resolves each TextSpec against the root view's Context before
 * writing it. A tap on the outer layout goes through onItemClick to the state's own onItemClick.
 */
package app.binding3;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import app.binding.click.IndexedClickListener;
import app.ui.binding.ViewBindings;
import app.search.ui.SearchBookItemUiState;

import com.solviria.app.R;

public class FileBookItemBinding extends ProgressBaseBinding implements IndexedClickListener.ClickCallback {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        // Only the file-type label layout is located by id, in slot 8. Slots 0 to 7 are the views
        // whose tags the constructor clears.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.fileTypeLabelLayout, 8);
    }
    // views
    @NonNull
    private final com.google.android.material.card.MaterialCardView cardView;
    @NonNull
    private final androidx.appcompat.widget.AppCompatTextView titleTv;
    @NonNull
    private final androidx.appcompat.widget.AppCompatTextView authorTv;
    @NonNull
    private final androidx.appcompat.widget.AppCompatTextView subtitleTv;
    @NonNull
    private final androidx.appcompat.widget.AppCompatTextView tagTv;
    // variables
    private long mDirtyFlags = -1L;
    @Nullable
    private final android.view.View.OnClickListener callback;

    public FileBookItemBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        // Requests 9 slots, covering indices 0 to 8.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 9, sIncludes, sViewsWithIds));
    }
    private FileBookItemBinding(DataBindingComponent bindingComponent, View root0, Object[] bindings) {
        // A local field count of 0 means no observables. Mutations inside the state object are not
        // seen until setCardViewModel or invalidateAll runs again.
        super(bindingComponent, root0, 0, (androidx.appcompat.widget.AppCompatImageView) bindings[1]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[2]
            , (com.solviria.app.core.uicommon.widget.DynamicLinearLayout) bindings[8]
            , (LinearLayout) bindings[0]
            );
        // iconView, textView and layout are base-class fields filled by the super call above.
        this.iconView.setTag(null);
        this.textView.setTag(null);
        this.layout.setTag(null);
        this.cardView = (com.google.android.material.card.MaterialCardView) bindings[3];
        this.cardView.setTag(null);
        this.titleTv = (androidx.appcompat.widget.AppCompatTextView) bindings[4];
        this.titleTv.setTag(null);
        this.authorTv = (androidx.appcompat.widget.AppCompatTextView) bindings[5];
        this.authorTv.setTag(null);
        this.subtitleTv = (androidx.appcompat.widget.AppCompatTextView) bindings[6];
        this.subtitleTv.setTag(null);
        this.tagTv = (androidx.appcompat.widget.AppCompatTextView) bindings[7];
        this.tagTv.setTag(null);
        setRootTag(root0);
        // listeners
        callback = new IndexedClickListener(this, 1);
        // Starts with flag 0x2, so the first pass writes all views and attaches the click
        // listener.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Flag 0x2 alone passes both the 0x3 content mask and the 0x2 listener mask.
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
        // 54 is the card variable id. Other ids return false.
        if (54 == variableId) {
            setCardViewModel((SearchBookItemUiState) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setCardViewModel(@Nullable SearchBookItemUiState CardViewModel) {
        // The state is stored in the base field before flag 0x1 is raised, so the scheduled pass
        // reads it.
        this.progressState = CardViewModel;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(54);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observables are registered, so every field-change callback is ignored.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        java.lang.CharSequence itemStateGetAuthorResolveThisGetRootGetContext = null;
        SearchBookItemUiState itemState = progressState;
        java.lang.CharSequence itemStateGetSubtitleResolveThisGetRootGetContext = null;
        app.ui.binding.ImageResData itemStateGetCover = null;
        app.image.source.TextSpec itemStateGetAuthor = null;
        app.image.source.TextSpec itemStateGetTitle = null;
        java.lang.CharSequence itemStateGetTitleResolveThisGetRootGetContext = null;
        app.image.source.TextSpec itemStateGetSubtitle = null;
        app.image.source.TextSpec itemStateGetTagText = null;
        java.lang.CharSequence itemStateGetTagTextResolveThisGetRootGetContext = null;
        boolean itemStateIsTagVisible = false;
        boolean itemStateIsCardVisible = false;

        // 3 equals 0x1 | 0x2, so either a new state or a full invalidation re-reads every value.
        long dirtyFlagsAndInvalidateAnyitemState = dirtyFlags & (3);
        if (dirtyFlagsAndInvalidateAnyitemState != 0) {

                // The tag view's visibility comes from getShowPrice and the card's from
                // getShowDMRLabel. The subtitle text comes from getBookSource and the tag text
                // from getPriceFormatText. A null state leaves every value null or false.
                if (itemState != null) {
                    // read itemState.getAuthor()
                    itemStateGetAuthor = itemState.getAuthor();
                    // read itemState.getCover()
                    itemStateGetCover = itemState.getCover();
                    // read itemState.getTitle()
                    itemStateGetTitle = itemState.getTitle();
                    // read itemState.isTagVisible()
                    itemStateIsTagVisible = itemState.getShowPrice();
                    // read itemState.getSubtitle()
                    itemStateGetSubtitle = itemState.getBookSource();
                    // read itemState.isCardVisible()
                    itemStateIsCardVisible = itemState.getShowDMRLabel();
                    // read itemState.getTagText()
                    itemStateGetTagText = itemState.getPriceFormatText();
                }


                // Each TextSpec is resolved into a CharSequence with the root view's Context. A
                // null spec leaves its text null.
                if (itemStateGetAuthor != null) {
                    // read itemState.getAuthor().resolve(getRoot().getContext())
                    itemStateGetAuthorResolveThisGetRootGetContext = itemStateGetAuthor.resolve(getRoot().getContext());
                }
                if (itemStateGetTitle != null) {
                    // read itemState.getTitle().resolve(getRoot().getContext())
                    itemStateGetTitleResolveThisGetRootGetContext = itemStateGetTitle.resolve(getRoot().getContext());
                }
                if (itemStateGetSubtitle != null) {
                    // read itemState.getSubtitle().resolve(getRoot().getContext())
                    itemStateGetSubtitleResolveThisGetRootGetContext = itemStateGetSubtitle.resolve(getRoot().getContext());
                }
                if (itemStateGetTagText != null) {
                    // read itemState.getTagText().resolve(getRoot().getContext())
                    itemStateGetTagTextResolveThisGetRootGetContext = itemStateGetTagText.resolve(getRoot().getContext());
                }
        }
        if ((dirtyFlags & 0x3L) != 0) {


            // loadImage receives the cover data together with textView, the same view that shows
            // the title.
            ViewBindings.loadImage(this.iconView, itemStateGetCover, this.textView);

            // The resolved title is written to both textView and titleTv.
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.textView, itemStateGetTitleResolveThisGetRootGetContext);
            ViewBindings.setVisible(this.cardView, itemStateIsCardVisible);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.titleTv, itemStateGetTitleResolveThisGetRootGetContext);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.authorTv, itemStateGetAuthorResolveThisGetRootGetContext);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.subtitleTv, itemStateGetSubtitleResolveThisGetRootGetContext);
            // The tag's visibility and its text are refreshed together on every content pass.
            ViewBindings.setVisible(this.tagTv, itemStateIsTagVisible);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.tagTv, itemStateGetTagTextResolveThisGetRootGetContext);
        }
        // The callback object never changes, so it is attached only on a full invalidation.
        if ((dirtyFlags & 0x2L) != 0) {

            ViewBindings.setClickListener(this.layout, callback);
        }
    }
    // callback impls

    @Override
    public final void onItemClick(int sourceArg,android.view.View callbackArg_0) {
    // progressState is read once into a local. A tap with no state set does nothing.
    final SearchBookItemUiState cardViewModel = progressState;


    if (cardViewModel != null) {


        cardViewModel.onItemClick();
    }

}
    /* flag mapping
        flag 0 (0x1L): itemState
        flag 1 (0x2L): null
    flag mapping end*/
}
