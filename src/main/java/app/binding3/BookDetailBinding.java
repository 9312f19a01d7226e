/*
 * Holds typed references to the views of a book detail screen, together with the view model it is
 * bound to. A subclass passes the views to the protected constructor, which stores each one in a
 * public final field. Callers read the model back through getViewModel, which returns null until
 * something assigns mViewModel.
 */
package app.binding3;

import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.solviria.app.page.book.detail.openlibrary.BookDetailViewModel;
import com.solviria.app.page.book.detail.openlibrary.widget.AddingToBookshelfView;

public abstract class BookDetailBinding extends androidx.databinding.ViewDataBinding {

    public final LinearLayout buttonLayout;
    public final AddingToBookshelfView addToBookshelfView;
    public final RecyclerView bookInfoItemRecyclerView;
    public final LinearLayout headerLayout;
    public final AppCompatImageView coverImage;
    public final AppCompatImageView backgroundImage;
    public final AppCompatTextView titleView;
    public final RecyclerView fileTypeLabelRecyclerView;
    public final MaterialButton readButton;
    public final MaterialCardView tagCard;
    public final NestedScrollView scrollContainer;
    /**
     * This class never assigns this field; only subclasses or code in this package can set it,
     * which is why getViewModel is marked Nullable.
     */
    protected BookDetailViewModel mViewModel;

    /**
     * Arguments are positional, and their order differs from the field order, so callers must
     * follow this parameter sequence. For example, the second view argument ends up in
     * bookInfoItemRecyclerView, and buttonLayout arrives after tagCard.
     */
    protected BookDetailBinding(Object _bindingComponent, View _root, int _localFieldCount, AddingToBookshelfView addingView, RecyclerView chapterList, LinearLayout headerLayout, AppCompatImageView coverImage, AppCompatImageView backgroundImage, AppCompatTextView titleView, RecyclerView tagList, MaterialCardView tagCard, LinearLayout buttonLayout, MaterialButton readButton, NestedScrollView scrollContainer) {
        super(_bindingComponent, _root, _localFieldCount);
        this.addToBookshelfView = addingView;
        this.bookInfoItemRecyclerView = chapterList;
        this.headerLayout = headerLayout;
        this.coverImage = coverImage;
        this.backgroundImage = backgroundImage;
        this.titleView = titleView;
        this.fileTypeLabelRecyclerView = tagList;
        this.tagCard = tagCard;
        this.buttonLayout = buttonLayout;
        this.readButton = readButton;
        this.scrollContainer = scrollContainer;
    }

    @androidx.annotation.Nullable
    public BookDetailViewModel getViewModel() {
        return mViewModel;
    }
}
