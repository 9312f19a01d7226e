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
        // Holds eleven views for searching shelved books, including the search input, clear icon
        // and two lists; the view model starts null.
        super(bindingComponent, root, localFieldCount);
        this.cancelText = cancelText;
        this.clearIcon = clearIcon;
        this.searchCard = searchCard;
        this.searchInput = searchInput;
        this.emptyText = emptyText;
        this.contentLayout = contentLayout;
        this.backIcon = backIcon;
        this.resultList = resultList;
        this.headerText = headerText;
        this.historyList = historyList;
        this.footerText = footerText;
    }

    // View fields
    public final androidx.appcompat.widget.AppCompatTextView cancelText;
    public final androidx.appcompat.widget.AppCompatImageView clearIcon;
    public final com.google.android.material.card.MaterialCardView searchCard;
    public final com.solviria.app.core.uicommon.edittext.ActionEditText searchInput;
    public final android.widget.TextView emptyText;
    public final androidx.constraintlayout.widget.ConstraintLayout contentLayout;
    public final androidx.appcompat.widget.AppCompatImageView backIcon;
    public final androidx.recyclerview.widget.RecyclerView resultList;
    public final androidx.appcompat.widget.AppCompatTextView headerText;
    public final androidx.recyclerview.widget.RecyclerView historyList;
    public final androidx.appcompat.widget.AppCompatTextView footerText;

    // Accessor fields
    protected SearchShelveBooksViewModel viewModel;
}
