/*
 * Base binding for a search books screen. It holds a back button, a fragment container, a nested
 * search bar binding, two search mode tabs and four result tabs (each with an indicator view and a
 * text), header and tab containers, and a SearchBooksViewModel variable.
 */
package app.binding3;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;
import androidx.fragment.app.FragmentContainerView;

import com.solviria.app.page.search.normal.SearchBooksViewModel;

public abstract class SearchBooksBinding extends ViewDataBinding {
  public final FrameLayout btnBackContainer;

  public final FragmentContainerView fragmentContainer;

  /**
   * A nested binding for the search bar section, whose edit text and icons are reached through it.
   */
  public final SearchBarBinding searchBar;

  /**
   * Six plain Views act as indicators: two for the search modes and four for the result tabs.
   */
  public final View searchModePreciseIndicator;

  public final View searchModeAiIndicator;

  public final View tabAllIndicator;

  public final View tabEbookIndicator;

  public final View tabWebIndicator;

  public final View tabAiIndicator;

  public final AppCompatImageView ivBack;

  public final AppCompatImageView ivSearchModeAi;

  public final LinearLayout llSearch;

  public final LinearLayout searchModeAiTab;

  public final ConstraintLayout recommendHeader;

  public final ConstraintLayout resultTabsLayout;

  public final AppCompatTextView tvSearchModeAi;

  public final AppCompatTextView tvSearchModePrecise;

  public final AppCompatTextView tvTabAi;

  public final AppCompatTextView tvTabAll;

  public final AppCompatTextView tvTabEbook;

  public final AppCompatTextView tvTabWeb;

  /**
   * No setter is declared here, so it stays null until a subclass assigns it.
   */
  protected SearchBooksViewModel mViewModel;

  /**
   * Assignment is purely by position and the parameter names do not match the fields they fill.
   * For example, the fourth view argument, overlay, becomes searchModePreciseIndicator, and
   * countText becomes tvTabAll. Callers must therefore follow the field order, not the parameter
   * names.
   */
  protected SearchBooksBinding(Object _bindingComponent, View _root, int _localFieldCount,
      FrameLayout container, FragmentContainerView fragmentContainer, SearchBarBinding searchBar,
      View overlay, View scrim, View dividerTop, View dividerBottom, View dividerMiddle,
      View background, AppCompatImageView iconLeft, AppCompatImageView iconRight,
      LinearLayout leftPanel, LinearLayout rightPanel, ConstraintLayout headerLayout,
      ConstraintLayout footerLayout, AppCompatTextView emptyText, AppCompatTextView subtitleText,
      AppCompatTextView tipText, AppCompatTextView countText, AppCompatTextView sortText,
      AppCompatTextView filterText) {
    super(_bindingComponent, _root, _localFieldCount);
    this.btnBackContainer = container;
    this.fragmentContainer = fragmentContainer;
    this.searchBar = searchBar;
    this.searchModePreciseIndicator = overlay;
    this.searchModeAiIndicator = scrim;
    this.tabAllIndicator = dividerTop;
    this.tabEbookIndicator = dividerBottom;
    this.tabWebIndicator = dividerMiddle;
    this.tabAiIndicator = background;
    this.ivBack = iconLeft;
    this.ivSearchModeAi = iconRight;
    this.llSearch = leftPanel;
    this.searchModeAiTab = rightPanel;
    this.recommendHeader = headerLayout;
    this.resultTabsLayout = footerLayout;
    this.tvSearchModeAi = emptyText;
    this.tvSearchModePrecise = subtitleText;
    this.tvTabAi = tipText;
    this.tvTabAll = countText;
    this.tvTabEbook = sortText;
    this.tvTabWeb = filterText;
  }

    @androidx.annotation.Nullable
    public SearchBooksViewModel getViewModel() {
        return mViewModel;
    }
}
