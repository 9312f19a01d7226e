/*
 * Binds a book recommendation detail screen to a BookRecommendDetailViewModel by observing its
 * book-list LiveData and copying the recommended book's title, author and description into three
 * text views. Changes are recorded as bits in mDirtyFlags: 0x1 means the LiveData value changed,
 * 0x2 means a new view model was set, and 0x4 means a full invalidation. executeBindings takes a
 * snapshot of these bits, clears them under the object lock, and redoes only the steps the bits
 * select. A single click listener on the back icon sends taps through onItemClick to the view
 * model's reload.
 */
package app.binding3;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import app.binding.click.IndexedClickListener;
import app.ui.binding.ViewBindings;

import com.solviria.app.R;
import com.solviria.app.page.category.recommend.BookRecommendDetailViewModel;

public class BookRecommendDetailBinding extends RecommendDetailBaseBinding implements IndexedClickListener.ClickCallback {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        // Maps layout ids to slots in the array that mapBindings fills. Slots 5 to 11 are views
        // found only by id. Slots 0 to 4 are the views whose tags the constructor clears.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.scrollView, 5);
        sViewsWithIds.put(R.id.blurView, 6);
        sViewsWithIds.put(R.id.fl_cover, 7);
        sViewsWithIds.put(R.id.coverIv, 8);
        sViewsWithIds.put(R.id.bottomContainer, 9);
        sViewsWithIds.put(R.id.addToBookshelfView, 10);
        sViewsWithIds.put(R.id.startReading, 11);
    }
    // views
    @NonNull
    private final ConstraintLayout rootLayout;
    @NonNull
    private final AppCompatTextView titleTv;
    @NonNull
    private final AppCompatTextView authorTv;
    @NonNull
    private final AppCompatTextView descriptionTv;
    // variables
    private long mDirtyFlags = -1L;
    /**
     * Built once in the constructor with id 1. onItemClick ignores that id because this binding
     * has only one click source.
     */
    @Nullable
    private final android.view.View.OnClickListener callback;

    public BookRecommendDetailBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        // Asks mapBindings for 12 slots, one for each index from 0 to 11 read by the private
        // constructor.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 12, sIncludes, sViewsWithIds));
    }
    private BookRecommendDetailBinding(DataBindingComponent bindingComponent, View root0, Object[] bindings) {
        // A local field count of 1 reserves observable slot 0. executeBindings uses that slot for
        // the view model's LiveData through updateLiveDataRegistration(0, ...).
        super(bindingComponent, root0, 1, (com.solviria.app.page.category.recommend.widget.LoadingButtonView) bindings[10]
            , (android.widget.ImageView) bindings[6]
            , (android.widget.LinearLayout) bindings[9]
            , (androidx.appcompat.widget.AppCompatImageView) bindings[4]
            , (androidx.appcompat.widget.AppCompatImageView) bindings[8]
            , (com.google.android.material.card.MaterialCardView) bindings[7]
            , (androidx.core.widget.NestedScrollView) bindings[5]
            , (com.solviria.app.page.category.recommend.widget.LoadingButtonView) bindings[11]
            );
        // mapBindings found the bound views by their layout tags. Once the array is built, those
        // tags are cleared.
        this.backIcon.setTag(null);
        this.rootLayout = (ConstraintLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.titleTv = (androidx.appcompat.widget.AppCompatTextView) bindings[1];
        this.titleTv.setTag(null);
        this.authorTv = (androidx.appcompat.widget.AppCompatTextView) bindings[2];
        this.authorTv.setTag(null);
        this.descriptionTv = (androidx.appcompat.widget.AppCompatTextView) bindings[3];
        this.descriptionTv.setTag(null);
        // Stores this binding on the root view so it can be looked up from that view later.
        setRootTag(root0);
        // listeners
        callback = new IndexedClickListener(this, 1);
        // Sets flag 0x4, so the first pass installs the click listener and writes every text view.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // This is a plain assignment, not an OR. Flag 0x4 alone passes both the 0x7 text
                // mask and the 0x4 listener mask, so a full rebind runs every step.
                mDirtyFlags = 0x4L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // mDirtyFlags starts at -1L, so this reports pending work until the first
            // executeBindings clears it.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // 49 is the variable id of the detail view model. Any other id returns false, which tells
        // the caller this layout does not take that variable.
        if (49 == variableId) {
            setBookRecommendDetailViewModel((BookRecommendDetailViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setBookRecommendDetailViewModel(@Nullable BookRecommendDetailViewModel BookRecommendDetailViewModel) {
        // viewModel is a base-class field. It is written before flag 0x2 is raised, so the next
        // executeBindings reads the new model.
        this.viewModel = BookRecommendDetailViewModel;
        synchronized(this) {
            mDirtyFlags |= 0x2L;
        }
        // Notifies property listeners for id 49, then schedules executeBindings.
        notifyPropertyChanged(49);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Only local field 0, the LiveData registered in executeBindings, is observed. Returning
        // true marks the binding dirty; returning false ignores the event.
        switch (localFieldId) {
            case 0 :
                return onViewModelDataChanged((androidx.lifecycle.LiveData<app.ui.state.HomeRecommendBookUiState>) object, fieldId);
        }
        return false;
    }
    private boolean onViewModelDataChanged(androidx.lifecycle.LiveData<app.ui.state.HomeRecommendBookUiState> ViewModelData, int fieldId) {
        // Field id 0 means the LiveData value itself changed. It sets flag 0x1; any other field id
        // is ignored.
        switch (fieldId) {
            case 0: {
                synchronized(this) {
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
        synchronized(this) {
            // Snapshot and clear happen inside the lock. A change arriving mid-pass sets fresh
            // bits and triggers another pass instead of being lost.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        java.lang.String uiStateRecommendBookAuthor = null;
        com.solviria.app.page.category.recommend.BookRecommendDetailViewModel bookRecommendDetailViewModel = viewModel;
        java.lang.String uiStateRecommendBookTitle = null;
        androidx.lifecycle.LiveData<app.ui.state.HomeRecommendBookUiState> bookRecommendDetailViewModelBookListLiveData = null;
        java.lang.String uiStateRecommendBookDescription = null;
        com.solviria.app.data.model.domain.book.RecommendBookInfo uiStateRecommendBook = null;
        app.ui.state.HomeRecommendBookUiState bookRecommendDetailViewModelBookListLiveDataGetValue = null;

        // 7 equals 0x1 | 0x2 | 0x4. A new LiveData value, a new model or a full invalidation all
        // require re-reading the chain from model to book.
        long dirtyFlagsAndInvalidateAnybookRecommendDetailViewModel = dirtyFlags & (7);
        if (dirtyFlagsAndInvalidateAnybookRecommendDetailViewModel != 0) {


            if (bookRecommendDetailViewModel != null) {
                // read bookRecommendDetailViewModel.BookListLiveData
                bookRecommendDetailViewModelBookListLiveData = bookRecommendDetailViewModel.getBookListLiveData();
            }


            // Registration is redone on every pass, so a new model's LiveData replaces the old one
            // in slot 0. A null model passes null here.
            updateLiveDataRegistration(0, bookRecommendDetailViewModelBookListLiveData);


            if (bookRecommendDetailViewModelBookListLiveData != null) {
                // read bookRecommendDetailViewModel.BookListLiveData.getValue()
                bookRecommendDetailViewModelBookListLiveDataGetValue = bookRecommendDetailViewModelBookListLiveData.getValue();
            }


            // Each link from model to LiveData to value to book is null-checked. A missing link
            // leaves all three strings null, and the text views are then set to null.
            if (bookRecommendDetailViewModelBookListLiveDataGetValue != null) {
                // read bookRecommendDetailViewModel.BookListLiveData.getValue().getRecommendBook()
                uiStateRecommendBook = bookRecommendDetailViewModelBookListLiveDataGetValue.getRecommendBook();
            }


            if (uiStateRecommendBook != null) {
                // read bookRecommendDetailViewModel.BookListLiveData.getValue().getRecommendBook().getDescription()
                uiStateRecommendBookDescription = uiStateRecommendBook.getDescription();
                // read bookRecommendDetailViewModel.BookListLiveData.getValue().getRecommendBook().getAuthor()
                uiStateRecommendBookAuthor = uiStateRecommendBook.getAuthor();
                // read bookRecommendDetailViewModel.BookListLiveData.getValue().getRecommendBook().getTitle()
                uiStateRecommendBookTitle = uiStateRecommendBook.getTitle();
            }
        }
        // The callback object never changes, so it is only reattached on a full invalidation.
        if ((dirtyFlags & 0x4L) != 0) {

            ViewBindings.setClickListener(this.backIcon, callback);
        }
        // Example: a LiveData emission sets only 0x1. Since 0x1 & 0x7 = 1, the texts refresh, but
        // 0x1 & 0x4 = 0, so the listener step is skipped.
        if ((dirtyFlags & 0x7L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.titleTv, uiStateRecommendBookTitle);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.authorTv, uiStateRecommendBookAuthor);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.descriptionTv, uiStateRecommendBookDescription);
        }
    }
    // callback impls

    @Override
    public final void onItemClick(int sourceArg,android.view.View callbackArg_0) {
    // The field is read once into a local, so the null check and the call see the same model.
    final com.solviria.app.page.category.recommend.BookRecommendDetailViewModel bookRecommendDetailViewModel = viewModel;


    if (bookRecommendDetailViewModel != null) {


        // A click on the back icon asks the view model to reload. Nothing happens while no model
        // is set.
        bookRecommendDetailViewModel.reload();
    }

}
    /* flag mapping
        flag 0 (0x1L): bookRecommendDetailViewModel.BookListLiveData
        flag 1 (0x2L): bookRecommendDetailViewModel
        flag 2 (0x4L): null
    flag mapping end*/
}
