/*
 * Holds the views of a voice selection dialog. These are a drag-to-dismiss root and a popup root,
 * a blank area, a content root with a drag handle and title, a scrollable tab row (voice square,
 * recent, favourite, clone), a scrollable filter row (language, more filters, gender, texture,
 * scene), the voice list, and a confirm button inside its own container. The class only stores
 * these references. A subclass maps the inflated tree and passes them in this constructor's order.
 */
package app.reader.databinding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.solviria.app.core.uicommon.dialog.vipdialog.source.gesture.drag.DragToDismissLayout;

public abstract class VoiceSelectionDialogBinding extends ViewDataBinding {

  public final View blankView;

  public final MaterialButton btnConfirmVoice;

  public final AppCompatTextView btnLanguage;

  public final HorizontalScrollView filterScrollView;

  /**
   * VoiceSelectionDialogBindingImpl fills this from slot 0, so it is the layout root and outermost
   * view.
   */
  public final DragToDismissLayout dragRoot;

  public final FrameLayout layoutConfirmVoiceContainer;

  public final ConstraintLayout layoutContentRoot;

  /**
   * Receives slot 1, the first view under the drag root. The blank area and the content root
   * follow as slots 2 and 3.
   */
  public final ConstraintLayout layoutPopupRoot;

  public final LinearLayout moreFilters;

  public final RecyclerView rvVoices;

  public final AppCompatTextView tabClone;

  public final AppCompatTextView tabFavorite;

  public final AppCompatTextView tabRecent;

  public final HorizontalScrollView tabScrollView;

  public final AppCompatTextView tabVoiceSquare;

  public final AppCompatTextView tvGenderFilter;

  public final AppCompatTextView tvSceneFilter;

  public final AppCompatTextView tvTextureFilter;

  public final AppCompatTextView tvTitle;

  public final FrameLayout viewDragHandle;

  /**
   * Assigns twenty view fields. The subclass passes 0 as the local field count because nothing in
   * this layout is observed.
   */
  protected VoiceSelectionDialogBinding(Object _bindingComponent, View _root,
      int _localFieldCount, View blankView, MaterialButton btnConfirmVoice,
      AppCompatTextView btnLanguage, HorizontalScrollView filterScrollView,
      DragToDismissLayout dragRoot, FrameLayout layoutConfirmVoiceContainer, ConstraintLayout layoutContentRoot,
      ConstraintLayout layoutPopupRoot, LinearLayout moreFilters, RecyclerView rvVoices,
      AppCompatTextView tabClone, AppCompatTextView tabFavorite, AppCompatTextView tabRecent,
      HorizontalScrollView tabScrollView, AppCompatTextView tabVoiceSquare,
      AppCompatTextView tvGenderFilter, AppCompatTextView tvSceneFilter,
      AppCompatTextView tvTextureFilter, AppCompatTextView tvTitle, FrameLayout viewDragHandle) {
    super(_bindingComponent, _root, _localFieldCount);
    this.blankView = blankView;
    this.btnConfirmVoice = btnConfirmVoice;
    this.btnLanguage = btnLanguage;
    this.filterScrollView = filterScrollView;
    this.dragRoot = dragRoot;
    this.layoutConfirmVoiceContainer = layoutConfirmVoiceContainer;
    this.layoutContentRoot = layoutContentRoot;
    this.layoutPopupRoot = layoutPopupRoot;
    this.moreFilters = moreFilters;
    this.rvVoices = rvVoices;
    this.tabClone = tabClone;
    this.tabFavorite = tabFavorite;
    this.tabRecent = tabRecent;
    this.tabScrollView = tabScrollView;
    this.tabVoiceSquare = tabVoiceSquare;
    this.tvGenderFilter = tvGenderFilter;
    this.tvSceneFilter = tvSceneFilter;
    this.tvTextureFilter = tvTextureFilter;
    this.tvTitle = tvTitle;
    this.viewDragHandle = viewDragHandle;
  }
}
