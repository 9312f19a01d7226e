/*
 * Base binding for a home screen layout. It holds the list, empty container, card, content layout
 * and a nested app bar binding, all fixed at construction, plus a HomeViewModel variable.
 */
package app.binding3;

import android.view.View;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;
import com.solviria.app.page.home.HomeViewModel;

public abstract class HomeBinding4 extends ViewDataBinding {
  public final RecyclerView recyclerView;

  public final LinearLayout emptyContainer;

  public final MaterialCardView cardView;

  public final ConstraintLayout contentLayout;

  /**
   * This is a nested binding, not a view, and the app bar's own views are reached through it.
   */
  public final AppBarBinding appBar;

  /**
   * Nothing in this class writes it, so getViewModel returns null until a subclass assigns it.
   */
  protected HomeViewModel mViewModel;

  protected HomeBinding4(Object _bindingComponent, View _root, int _localFieldCount,
      RecyclerView recyclerView, LinearLayout emptyContainer, MaterialCardView cardView,
      ConstraintLayout contentLayout, AppBarBinding appBar) {
    super(_bindingComponent, _root, _localFieldCount);
    this.recyclerView = recyclerView;
    this.emptyContainer = emptyContainer;
    this.cardView = cardView;
    this.contentLayout = contentLayout;
    this.appBar = appBar;
  }

    @androidx.annotation.Nullable
    public HomeViewModel getViewModel() {
        return mViewModel;
    }
}
