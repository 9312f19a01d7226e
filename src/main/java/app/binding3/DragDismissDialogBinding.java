/*
 * Abstract base binding for a drag-to-dismiss dialog that exposes its cancel container, drag
 * layout and four card views as public final fields.
 */
package app.binding3;

import android.view.View;
import android.widget.FrameLayout;

import androidx.databinding.ViewDataBinding;

import com.google.android.material.card.MaterialCardView;
import com.solviria.app.core.uicommon.dialog.vipdialog.source.gesture.drag.DragToDismissLayout;

public abstract class DragDismissDialogBinding extends ViewDataBinding {
  public final FrameLayout flytCancel;

  public final DragToDismissLayout dragToDismissLayout;

  public final MaterialCardView importFromComputerCarView;

  public final MaterialCardView importFromFileCarView;

  public final MaterialCardView importTextCarView;

  public final MaterialCardView searchForBooksOnlineCarView;

  /**
   * Stores each view argument in the field at the same position. The parameter names differ from
   * the field names, so argument order alone decides which card lands in which field.
   */
  protected DragDismissDialogBinding(Object _bindingComponent, View _root, int _localFieldCount,
      FrameLayout container, DragToDismissLayout dragToDismissLayout, MaterialCardView topCard,
      MaterialCardView midCard, MaterialCardView bottomCard, MaterialCardView actionCard) {
    super(_bindingComponent, _root, _localFieldCount);
    this.flytCancel = container;
    this.dragToDismissLayout = dragToDismissLayout;
    this.importFromComputerCarView = topCard;
    this.importFromFileCarView = midCard;
    this.importTextCarView = bottomCard;
    this.searchForBooksOnlineCarView = actionCard;
  }
}
