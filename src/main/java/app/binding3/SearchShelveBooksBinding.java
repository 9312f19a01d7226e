/*
 * Holds final references to eleven views: text views, image views, a card, an ActionEditText, a
 * ConstraintLayout and two RecyclerViews. It also holds a SearchShelveBooksViewModel in a
 * protected field. Subclasses pass the views once through the constructor and assign the view
 * model, and getViewModel returns it or null.
 */
package app.binding3;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;
import com.solviria.app.core.uicommon.edittext.ActionEditText;
import com.solviria.app.page.search.shelve.SearchShelveBooksViewModel;

/**
 * Databinding code to assign values to views
 */
public abstract class SearchShelveBooksBinding extends androidx.databinding.ViewDataBinding {

    // Protected constructor for child classes
    protected SearchShelveBooksBinding(Object bindingComponent, View root, int localFieldCount, AppCompatTextView cancelText, AppCompatImageView clearIcon,
                                       MaterialCardView searchCard, ActionEditText searchInput, TextView emptyText, ConstraintLayout contentLayout,
                                       AppCompatImageView backIcon, RecyclerView resultList, AppCompatTextView headerText, RecyclerView historyList,
                                       AppCompatTextView footerText) {
        // The arguments are stored strictly by position, not by their parameter names. emptyText
        // becomes searchCancel, backIcon becomes searchHistoryClean, resultList becomes
        // searchHistoryRecyclerView and historyList becomes searchRecyclerView. Code using these
        // views should go by the field names.
        super(bindingComponent, root, localFieldCount);
        this.cancelText = cancelText;
        this.searchBookClean = clearIcon;
        this.searchCard = searchCard;
        this.searchBooksEt = searchInput;
        this.searchCancel = emptyText;
        this.contentLayout = contentLayout;
        this.searchHistoryClean = backIcon;
        this.searchHistoryRecyclerView = resultList;
        this.headerText = headerText;
        this.searchRecyclerView = historyList;
        this.footerText = footerText;
    }

    // View fields
    public final androidx.appcompat.widget.AppCompatTextView cancelText;
    public final androidx.appcompat.widget.AppCompatImageView searchBookClean;
    public final com.google.android.material.card.MaterialCardView searchCard;
    public final com.solviria.app.core.uicommon.edittext.ActionEditText searchBooksEt;
    public final android.widget.TextView searchCancel;
    public final androidx.constraintlayout.widget.ConstraintLayout contentLayout;
    public final androidx.appcompat.widget.AppCompatImageView searchHistoryClean;
    public final androidx.recyclerview.widget.RecyclerView searchHistoryRecyclerView;
    public final androidx.appcompat.widget.AppCompatTextView headerText;
    public final androidx.recyclerview.widget.RecyclerView searchRecyclerView;
    public final androidx.appcompat.widget.AppCompatTextView footerText;

    // Accessor fields
    protected SearchShelveBooksViewModel viewModel;

    @androidx.annotation.Nullable
    public SearchShelveBooksViewModel getViewModel() {
        return viewModel;
    }
}
