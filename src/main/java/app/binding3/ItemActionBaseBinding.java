/*
 * Abstract binding for a tappable card item that shows an icon and a title. It has a book-info
 * model field that the concrete binding sets and getItemModel returns, which is null until then.
 * The three views are assigned once in the constructor.
 */
package app.binding3;

import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import com.google.android.material.card.MaterialCardView;
import rj.AISearchResultItem;

public abstract class ItemActionBaseBinding extends androidx.databinding.ViewDataBinding {

  public final AppCompatImageView icon;

  public final AppCompatTextView title;

  public final MaterialCardView card;

  protected AISearchResultItem.BookInfo itemModel;

  protected ItemActionBaseBinding(Object _bindingComponent, View _root, int _localFieldCount,
      AppCompatImageView icon, AppCompatTextView title, MaterialCardView card) {
    super(_bindingComponent, _root, _localFieldCount);
    this.icon = icon;
    this.title = title;
    this.card = card;
  }

    @androidx.annotation.Nullable
    public AISearchResultItem.BookInfo getItemModel() {
        return itemModel;
    }
}
