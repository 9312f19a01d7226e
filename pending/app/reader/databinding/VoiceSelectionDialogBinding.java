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

/**
 * Binding for the voice selection dialog, exposing each identified view as a final field.
 */
public abstract class VoiceSelectionDialogBinding extends ViewDataBinding {

  public final View blankView;

  public final MaterialButton confirmButton;

  public final AppCompatTextView languageButton;

  public final HorizontalScrollView filterScrollView;

  /**
   * The DragToDismissLayout is the layout's root view, so dismissal by dragging covers the whole
   * dialog.
   */
  public final DragToDismissLayout dragRoot;

  public final FrameLayout confirmContainer;

  public final ConstraintLayout contentRoot;

  public final ConstraintLayout popupRoot;

  public final LinearLayout moreFiltersLayout;

  public final RecyclerView voicesList;

  public final AppCompatTextView cloneTab;

  public final AppCompatTextView favoriteTab;

  public final AppCompatTextView recentTab;

  public final HorizontalScrollView tabScrollView;

  public final AppCompatTextView voiceSquareTab;

  public final AppCompatTextView genderFilterText;

  public final AppCompatTextView sceneFilterText;

  public final AppCompatTextView textureFilterText;

  public final AppCompatTextView titleText;

  public final FrameLayout dragHandle;

  /**
   * Parameter order must match the implementation's super call exactly; the types differ little,
   * so a swapped argument of the same type compiles and puts the wrong view in a field.
   */
  protected VoiceSelectionDialogBinding(Object _bindingComponent, View _root,
      int _localFieldCount, View blankView, MaterialButton confirmButton,
      AppCompatTextView languageButton, HorizontalScrollView filterScrollView,
      DragToDismissLayout dragRoot, FrameLayout confirmContainer, ConstraintLayout contentRoot,
      ConstraintLayout popupRoot, LinearLayout moreFiltersLayout, RecyclerView voicesList,
      AppCompatTextView cloneTab, AppCompatTextView favoriteTab, AppCompatTextView recentTab,
      HorizontalScrollView tabScrollView, AppCompatTextView voiceSquareTab,
      AppCompatTextView genderFilterText, AppCompatTextView sceneFilterText,
      AppCompatTextView textureFilterText, AppCompatTextView titleText, FrameLayout dragHandle) {
    // Fields are unset while the base constructor runs.
    super(_bindingComponent, _root, _localFieldCount);
    this.blankView = blankView;
    this.confirmButton = confirmButton;
    this.languageButton = languageButton;
    this.filterScrollView = filterScrollView;
    this.dragRoot = dragRoot;
    this.confirmContainer = confirmContainer;
    this.contentRoot = contentRoot;
    this.popupRoot = popupRoot;
    this.moreFiltersLayout = moreFiltersLayout;
    this.voicesList = voicesList;
    this.cloneTab = cloneTab;
    this.favoriteTab = favoriteTab;
    this.recentTab = recentTab;
    this.tabScrollView = tabScrollView;
    this.voiceSquareTab = voiceSquareTab;
    this.genderFilterText = genderFilterText;
    this.sceneFilterText = sceneFilterText;
    this.textureFilterText = textureFilterText;
    this.titleText = titleText;
    this.dragHandle = dragHandle;
  }
}
