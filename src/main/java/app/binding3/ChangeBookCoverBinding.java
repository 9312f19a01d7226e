/*
 * Abstract base for the change-book-cover layout. It exposes that layout's views as public final
 * fields and holds the ChangeBookCoverViewModel for subclasses to set. It binds no data itself:
 * the protected constructor stores each view reference, and the getter returns whatever model a
 * subclass has assigned.
 */
package app.binding3;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.Barrier;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.solviria.app.page.book.cover.ChangeBookCoverViewModel;

public abstract class ChangeBookCoverBinding extends ViewDataBinding {
    @NonNull
    public final FrameLayout btnBackContainer;
    @NonNull
    public final MaterialButton saveButton;
    @NonNull
    public final FrameLayout btnRemoveCover;
    @NonNull
    public final Barrier coverBarrier;
    @NonNull
    public final MaterialCardView coverCard;
    @NonNull
    public final FrameLayout titleLayout;
    @NonNull
    public final ConstraintLayout infoLayout;
    @NonNull
    public final View dividerTop;
    @NonNull
    public final View dividerBottom;
    @NonNull
    public final FrameLayout shadowLayout;
    @NonNull
    public final ImageView coverImage;
    @NonNull
    public final AppCompatImageView backImage;
    @NonNull
    public final ConstraintLayout contentLayout;
    @NonNull
    public final View topSpace;
    @NonNull
    public final View bottomSpace;
    @NonNull
    public final RecyclerView chapterList;
    @NonNull
    public final ConstraintLayout titleBar;
    @NonNull
    public final TextView titleText;
    @NonNull
    public final TextView authorText;
    @NonNull
    public final TextView descriptionText;
    @NonNull
    public final AppCompatTextView priceText;
    @NonNull
    public final TextView ratingText;
    @NonNull
    public final TextView tagText;
    @NonNull
    public final TextView countText;
    @NonNull
    public final FrameLayout emptyLayout;
    /**
     * Protected so a subclass setter can assign it. This class only reads it through the getter.
     */
    protected ChangeBookCoverViewModel changeBookCoverViewModel;

    /**
     * Parameters follow the caller's argument order, not the field order. Some parameter names
     * differ from the fields they fill: coverContainer fills btnBackContainer, coverFrame fills
     * btnRemoveCover, and footerLayout fills titleBar.
     */
    protected ChangeBookCoverBinding(Object _bindingComponent, View _root, int _localFieldCount,
        FrameLayout coverContainer, MaterialButton saveButton, FrameLayout coverFrame,
        Barrier coverBarrier, MaterialCardView coverCard, FrameLayout titleLayout,
        ConstraintLayout infoLayout, View dividerTop, View dividerBottom, FrameLayout shadowLayout,
        ImageView coverImage, AppCompatImageView backImage, ConstraintLayout contentLayout,
        View topSpace, View bottomSpace, RecyclerView chapterList, ConstraintLayout footerLayout,
        TextView titleText, TextView authorText, TextView descriptionText,
        AppCompatTextView priceText, TextView ratingText, TextView tagText, TextView countText,
        FrameLayout emptyLayout) {
        // _localFieldCount tells ViewDataBinding how many observable slots to reserve for this
        // layout.
        super(_bindingComponent, _root, _localFieldCount);
        // Each assignment copies a reference the caller already located. None of these fields is
        // checked for null here, despite the @NonNull annotations.
        this.btnBackContainer = coverContainer;
        this.saveButton = saveButton;
        this.btnRemoveCover = coverFrame;
        this.coverBarrier = coverBarrier;
        this.coverCard = coverCard;
        this.titleLayout = titleLayout;
        this.infoLayout = infoLayout;
        this.dividerTop = dividerTop;
        this.dividerBottom = dividerBottom;
        this.shadowLayout = shadowLayout;
        this.coverImage = coverImage;
        this.backImage = backImage;
        this.contentLayout = contentLayout;
        this.topSpace = topSpace;
        this.bottomSpace = bottomSpace;
        this.chapterList = chapterList;
        // footerLayout is stored as titleBar.
        this.titleBar = footerLayout;
        this.titleText = titleText;
        this.authorText = authorText;
        this.descriptionText = descriptionText;
        this.priceText = priceText;
        this.ratingText = ratingText;
        this.tagText = tagText;
        this.countText = countText;
        this.emptyLayout = emptyLayout;
    }

    @androidx.annotation.Nullable
    public ChangeBookCoverViewModel getChangeBookCoverViewModel() {
        // Returns null until a subclass assigns the view model.
        return changeBookCoverViewModel;
    }
}
