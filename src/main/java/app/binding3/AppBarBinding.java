/*
 * Holds the views of a header with a title, subtitle, footer and search, sort and more actions,
 * and keeps the HomeViewModel bound to it. A subclass supplies the views through the constructor,
 * which only stores them, and implements setViewModel. getViewModel returns whatever that
 * implementation last stored in the protected field, or null before any set.
 */
package app.binding3;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;

import com.solviria.app.page.home.HomeViewModel;

/**
 * Views of the library header (item_home_section_book_library_header): the title row, the
 * search, sort and more buttons, and the home view model it binds.
 */
public abstract class AppBarBinding extends ViewDataBinding {

    public final AppCompatImageView ivLibraryMore;

    public final FrameLayout libraryActions;

    public final LinearLayout libraryLeftBack;

    public final ConstraintLayout rootLayout;

    public final AppCompatTextView subtitleText;

    public final AppCompatTextView titleText;

    public final LinearLayout llLibraryMore;

    public final LinearLayout llLibrarySearch;

    public final LinearLayout llLibrarySort;

    public final AppCompatTextView footerText;

    /**
     * Only subclasses write this field, and it stays null until setViewModel stores a value.
     */
    @Nullable
    protected HomeViewModel viewModel;

    protected AppBarBinding(Object _bindingComponent, View _root, int _localFieldCount,
            AppCompatImageView ivLibraryMore, FrameLayout libraryActions, LinearLayout sectionLayout,
            ConstraintLayout rootLayout, AppCompatTextView subtitleText, AppCompatTextView titleText,
            LinearLayout llLibraryMore, LinearLayout llLibrarySearch, LinearLayout llLibrarySort,
            AppCompatTextView footerText) {
        // The superclass receives the binding component, the root and the count of observed local
        // fields before any view is stored.
        super(_bindingComponent, _root, _localFieldCount);
        this.ivLibraryMore = ivLibraryMore;
        this.libraryActions = libraryActions;
        // The argument named sectionLayout is the one kept as libraryLeftBack, so callers must
        // pass that view in the third view position.
        this.libraryLeftBack = sectionLayout;
        this.rootLayout = rootLayout;
        this.subtitleText = subtitleText;
        this.titleText = titleText;
        this.llLibraryMore = llLibraryMore;
        this.llLibrarySearch = llLibrarySearch;
        this.llLibrarySort = llLibrarySort;
        this.footerText = footerText;
    }

    public abstract void setViewModel(@Nullable HomeViewModel viewModel);

    @androidx.annotation.Nullable
    public HomeViewModel getViewModel() {
        return viewModel;
    }
}
