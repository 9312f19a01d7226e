/*
 * Holds the card view and cover image of a cover card layout, plus the ShareBookUiState it
 * displays. The subclass fills in the views and turns the item into an image and a title.
 */
package app.reader.databinding;

import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.card.MaterialCardView;

import app.share.ui.ShareBookUiState;

public abstract class CoverCardItemBinding extends ViewDataBinding {

  public final AppCompatImageView coverImage;

  /**
   * Assigned through CoverCardItemBindingImpl.setItem, which also sets dirty bit 0x1 and requests
   * a rebind.
   */
  protected ShareBookUiState item;

  public final MaterialCardView coverContainerCardView;

  protected CoverCardItemBinding(Object _bindingComponent, View _root, int _localFieldCount,
      MaterialCardView coverContainerCardView, AppCompatImageView coverImage) {
    super(_bindingComponent, _root, _localFieldCount);
    this.coverContainerCardView = coverContainerCardView;
    this.coverImage = coverImage;
  }
}
