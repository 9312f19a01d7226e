/*
 * Binds a recommended-book list item to a HomeRecommendBookUiState held in the base-class field
 * shelfState. The book's title, author and description fill three text views, and the state's
 * image data goes to iconView. The title also fills a fallback textView that is hidden whenever
 * the image data reports an image. Flag 0x1 marks a new state and 0x2 a full invalidation; nothing
 * is observed. A tap on the container goes to the state's performClick.
 */
package app.binding3;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import app.binding.click.IndexedClickListener;
import app.ui.binding.ViewBindings;
import app.ui.state.HomeRecommendBookUiState;

public class RecommendBookItemBinding extends ShelfItemBaseBinding implements IndexedClickListener.ClickCallback {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final SparseIntArray sViewsWithIds = null;
    @NonNull
    private final FrameLayout root;
    @NonNull
    private final AppCompatTextView titleTv;
    @NonNull
    private final AppCompatTextView authorTv;
    @NonNull
    private final AppCompatTextView descriptionTv;
    private long mDirtyFlags = -1L;
    @Nullable
    private final View.OnClickListener callback;

    public RecommendBookItemBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        // Requests 7 slots, covering indices 0 to 6. All are found by tag, since no id map is
        // given.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 7, sIncludes, sViewsWithIds));
    }
    private RecommendBookItemBinding(DataBindingComponent bindingComponent, View root0, Object[] bindings) {
        // A local field count of 0 means no observables. iconView, textView and container are
        // base-class fields.
        super(bindingComponent, root0, 0, (androidx.appcompat.widget.AppCompatImageView) bindings[2]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[3]
            , (android.widget.LinearLayout) bindings[1]
            );
        this.iconView.setTag(null);
        this.textView.setTag(null);
        this.container.setTag(null);
        this.root = (android.widget.FrameLayout) bindings[0];
        this.root.setTag(null);
        this.titleTv = (androidx.appcompat.widget.AppCompatTextView) bindings[4];
        this.titleTv.setTag(null);
        this.authorTv = (androidx.appcompat.widget.AppCompatTextView) bindings[5];
        this.authorTv.setTag(null);
        this.descriptionTv = (androidx.appcompat.widget.AppCompatTextView) bindings[6];
        this.descriptionTv.setTag(null);
        setRootTag(root0);
        // listeners
        callback = new IndexedClickListener(this, 1);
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
        // 10 is the item variable id. Other ids return false.
        if (10 == variableId) {
            setRecommendBookItemViewModel((app.ui.state.HomeRecommendBookUiState) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setRecommendBookItemViewModel(@Nullable HomeRecommendBookUiState RecommendBookItemViewModel) {
        // The state is stored before flag 0x1 is raised, so the next pass reads it.
        this.shelfState = RecommendBookItemViewModel;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(10);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observables exist, so field changes are ignored.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        java.lang.String titleViewModelGetRecommendBookTitle = null;
        app.ui.binding.ImageResData titleViewModelGetUiState = null;
        app.ui.state.HomeRecommendBookUiState titleViewModel = shelfState;
        java.lang.String titleViewModelGetRecommendBookDescription = null;
        java.lang.String titleViewModelGetRecommendBookAuthor = null;
        com.solviria.app.data.model.domain.book.RecommendBookInfo titleViewModelGetRecommendBook = null;
        boolean titleViewModelGetUiStateHasImage = false;
        int titleViewModelGetUiStateHasImageViewGONEViewVISIBLE = 0;

        // 3 equals 0x1 | 0x2, so either bit re-reads the whole state.
        long dirtyFlagsAndInvalidateAnytitleViewModel = dirtyFlags & (3);
        if (dirtyFlagsAndInvalidateAnytitleViewModel != 0) {



                // The book and the image data are read independently. One can be null while the
                // other is not.
                if (titleViewModel != null) {
                    // read titleViewModel.getRecommendBook()
                    titleViewModelGetRecommendBook = titleViewModel.getRecommendBook();
                    // read titleViewModel.getUiState()
                    titleViewModelGetUiState = titleViewModel.getUiState();
                }


                if (titleViewModelGetRecommendBook != null) {
                    // read titleViewModel.getRecommendBook().getDescription()
                    titleViewModelGetRecommendBookDescription = titleViewModelGetRecommendBook.getDescription();
                    // read titleViewModel.getRecommendBook().getAuthor()
                    titleViewModelGetRecommendBookAuthor = titleViewModelGetRecommendBook.getAuthor();
                    // read titleViewModel.getRecommendBook().getTitle()
                    titleViewModelGetRecommendBookTitle = titleViewModelGetRecommendBook.getTitle();
                }
                // If the image data is null, hasImage stays false and the fallback text stays
                // visible.
                if (titleViewModelGetUiState != null) {
                    // read titleViewModel.getUiState().getHasImage()
                    titleViewModelGetUiStateHasImage = titleViewModelGetUiState.hasImage();
                }
            if((dirtyFlagsAndInvalidateAnytitleViewModel) != 0) {
                if(titleViewModelGetUiStateHasImage) {
                        dirtyFlags |= 0x4L;
                }
                else {
                        dirtyFlags |= 0x8L;
                }
            }


                // the fallback text is hidden while an image is shown
                titleViewModelGetUiStateHasImageViewGONEViewVISIBLE = titleViewModelGetUiStateHasImage ? android.view.View.GONE : android.view.View.VISIBLE;
        }
        // Example: image data reporting an image gives GONE, so only iconView shows. Null image
        // data gives VISIBLE, and textView shows the book title.
        if ((dirtyFlags & 0x3L) != 0) {

            // loadImage receives textView as well as the image data.
            ViewBindings.loadImage(this.iconView, titleViewModelGetUiState, this.textView);



            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.textView, titleViewModelGetRecommendBookTitle);
            // The visibility is applied on every content pass, so a recycled item whose new state
            // has no image shows its text again.
            this.textView.setVisibility(titleViewModelGetUiStateHasImageViewGONEViewVISIBLE);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.titleTv, titleViewModelGetRecommendBookTitle);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.authorTv, titleViewModelGetRecommendBookAuthor);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.descriptionTv, titleViewModelGetRecommendBookDescription);
        }
        // The callback never changes, so it is attached only on a full invalidation.
        if ((dirtyFlags & 0x2L) != 0) {

            ViewBindings.setClickListener(this.container, callback);
        }
    }
    // callback impls

    @Override
    public final void onItemClick(int sourceArg,android.view.View callbackArg_0) {
    // shelfState is read once into a local. A tap with no state set does nothing.
    final app.ui.state.HomeRecommendBookUiState recommendBookItemViewModel = shelfState;


    if (recommendBookItemViewModel != null) {


        recommendBookItemViewModel.performClick();
    }

}
    /* flag mapping
        flag 0 (0x1L): recommendBookItemViewModel
        flag 1 (0x2L): null
        flag 2 (0x4L): titleViewModel.getUiState().getHasImage() ? android.view.View.GONE : android.view.View.VISIBLE == true
        flag 3 (0x8L): titleViewModel.getUiState().getHasImage() ? android.view.View.GONE : android.view.View.VISIBLE == false
    flag mapping end*/
}
