/*
 * Fills a voice list item's views from a MyVoiceItemUiState and routes its three button clicks to
 * actions held in that state. The constructor maps eleven view slots, clears their binding tags,
 * creates one PositionClickListener per button and requests a full rebind. Setting uiState marks
 * bit 0x1 and requests a rebind. executeBindings then takes and clears the dirty flags under the
 * object lock and applies texts, visibilities, alpha and title color. It attaches listeners only
 * on a full rebind (bit 0x2). onItemClick reads uiState at click time, so the listeners never need
 * replacing when the state changes.
 */
package valnetro.databinding;

import android.content.Context;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;

import com.google.android.material.card.MaterialCardView;
import com.solviria.feature.valnetro.api.model.MyVoiceItemUiState;
import com.solviria.feature.valnetro.impl.BR;
import com.solviria.feature.valnetro.impl.R;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import app.image.source.TextSpec;
import app.ui.binding.ImageResData;
import app.ui.binding.ViewBindings;

public class MyVoiceItemBindingImpl extends MyVoiceItemBinding implements listener.PositionClickListener.ClickCallback {

  @Nullable
  private static final ViewDataBinding.IncludedLayouts sIncludes;

  @Nullable
  private static final SparseIntArray sViewsWithIds;

  static {
    sIncludes = null;
    sViewsWithIds = new SparseIntArray();
    // Views that have an id but no binding expression; their slots 9 and 10 follow the root at 0
    // and the eight bound views at 1 to 8.
    sViewsWithIds.put(R.id.rightLayout, 9);
    sViewsWithIds.put(R.id.moreIv, 10);
  }
  // views
  @NonNull
  private final ConstraintLayout rootLayout;

  @NonNull
  private final MaterialCardView voiceStateCard;

  @NonNull
  private final TextView voiceStateText;

  @NonNull
  private final FrameLayout moreBtnLayout;

  @Nullable
  private final android.view.View.OnClickListener mCallback6;

  @Nullable
  private final android.view.View.OnClickListener mCallback7;

  @Nullable
  private final android.view.View.OnClickListener mCallback5;

  public MyVoiceItemBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
    // Eleven slots: the root at 0, bound views at 1 to 8, and id-only views at 9 and 10.
    this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 11, sIncludes, sViewsWithIds));
  }
  private MyVoiceItemBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    super(bindingComponent, root, 0
        , (com.google.android.material.imageview.ShapeableImageView) bindings[1]
        , (com.google.android.material.button.MaterialButton) bindings[8]
        , (com.google.android.material.button.MaterialButton) bindings[7]
        , (androidx.appcompat.widget.AppCompatTextView) bindings[3]
        , (androidx.appcompat.widget.AppCompatImageView) bindings[10]
        , (android.widget.FrameLayout) bindings[9]
        , (androidx.appcompat.widget.AppCompatTextView) bindings[2]
        );
    // Clearing the tags removes the markers mapBindings used to locate these views.
    this.avatar.setTag(null);
    this.deleteBtn.setTag(null);
    this.goToSaveVoiceBtn.setTag(null);
    this.languageText.setTag(null);
    this.rootLayout = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
    this.rootLayout.setTag(null);
    this.voiceStateCard = (com.google.android.material.card.MaterialCardView) bindings[4];
    this.voiceStateCard.setTag(null);
    this.voiceStateText = (android.widget.TextView) bindings[5];
    this.voiceStateText.setTag(null);
    this.moreBtnLayout = (android.widget.FrameLayout) bindings[6];
    this.moreBtnLayout.setTag(null);
    this.titleText.setTag(null);
    setRootTag(root);
    // listeners
    mCallback6 = new listener.PositionClickListener(this, 3);
    mCallback7 = new listener.PositionClickListener(this, 1);
    mCallback5 = new listener.PositionClickListener(this, 2);
    // Schedules the first bind, which attaches the listeners and applies the defaults for a
    // still-null uiState.
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
        // Assignment, not OR, drops any other pending bit. 0x2 alone still passes the 0x3 check in
        // executeBindings, so a full rebind refreshes both values and listeners.
        dirtyFlags = 0x2L;
    }
    requestRebind();
  }

  @Override
  public boolean hasPendingBindings() {
    // Any set bit counts as pending, including the all-ones start value.
    synchronized(this) {
        if (dirtyFlags != 0) {
            return true;
        }
    }
    return false;
  }

  @Override
  public boolean setVariable(int variableId, @Nullable Object variable)  {
    boolean variableSet = true;
    // Any id other than BR.uiState returns false, telling the caller this layout has no such
    // variable.
    if (BR.uiState == variableId) {
      setUiState((com.solviria.feature.valnetro.api.model.MyVoiceItemUiState) variable);
    }
    else {
      variableSet = false;
    }
    return variableSet;
  }

  public void setUiState(@Nullable com.solviria.feature.valnetro.api.model.MyVoiceItemUiState UiState) {
    this.uiState = UiState;
    synchronized(this) {
        // Only bit 0x1 is set, so the rebind refreshes view values but leaves click listeners as
        // they are.
        dirtyFlags |= 0x1L;
    }
    notifyPropertyChanged(BR.uiState);
    super.requestRebind();
  }

  @Override
  protected boolean onFieldChange(int localFieldId, @Nullable Object object, int fieldId) {
    // No observable fields are bound, so a field change never triggers a rebind.
    switch (localFieldId) {
    }
    return false;
  }

  @Override
  protected void executeBindings() {
    long dirtyFlags;
    // The flags are read and cleared in one locked step, so a setUiState that races with the bind
    // marks the binding dirty again instead of being lost.
    synchronized(this) {
        dirtyFlags = this.dirtyFlags;
        this.dirtyFlags = 0;
    }
    MyVoiceItemUiState uiState = this.uiState;
    // Both a uiState change (0x1) and a full rebind (0x2) require the values to be recomputed.
    long uiStateDirty = dirtyFlags & 0x3L;
    boolean uiStateIsGray = false;
    int titleTextColor = 0;
    boolean showDeleteBtn;
    boolean showMoreBtn;
    boolean showGotoSaveVoiceBtn;
    boolean showLanguage;
    boolean showVoiceState;
    float avatarAlpha;
    CharSequence titleValue;
    CharSequence voiceStateTextValue;
    CharSequence languageTextValue;
    ImageResData uiStateAvatar;
    if (uiStateDirty != 0) {
      TextSpec uiStateLanguageText;
      TextSpec uiStateVoiceStateText;
      TextSpec uiStateTitle;
      // A null state hides every optional view and nulls every text. uiStateIsGray stays false, so
      // the avatar stays fully opaque with the normal title color.
      if (uiState != null) {
        showGotoSaveVoiceBtn = uiState.getShowGotoSaveVoiceBtn();
        showLanguage = uiState.getShowLanguage();
        uiStateTitle = uiState.getTitle();
        showDeleteBtn = uiState.getShowDeleteBtn();
        showMoreBtn = uiState.getShowMoreBtn();
        uiStateIsGray = uiState.isGray();
        uiStateAvatar = uiState.getAvatar();
        showVoiceState = uiState.getShowVoiceState();
        uiStateVoiceStateText = uiState.getVoiceStateText();
        uiStateLanguageText = uiState.getLanguageText();
      } else {
        showGotoSaveVoiceBtn = false;
        showLanguage = false;
        showDeleteBtn = false;
        showMoreBtn = false;
        showVoiceState = false;
        uiStateLanguageText = null;
        uiStateVoiceStateText = null;
        uiStateTitle = null;
        uiStateAvatar = null;
      }
      if (uiStateDirty != 0) {
        dirtyFlags |= uiStateIsGray ? 0x28L : 0x14L;
      }
      // Each TextSpec is resolved against the root view's context, so the text follows that
      // context's resources.
      titleValue = uiStateTitle != null ? uiStateTitle.resolve(getRoot().getContext()) : null;
      // Example: a gray item gets alpha 0.4 and reader_common_text_color_gray; any other item gets
      // alpha 1.0 and reader_common_text_color_1.
      avatarAlpha = uiStateIsGray ? 0.4F : 1.0F;
      titleTextColor = uiStateIsGray
          ? getColorFromResource(this.titleText, com.solviria.app.core.R.color.reader_common_text_color_gray)
          : getColorFromResource(this.titleText, com.solviria.app.core.R.color.reader_common_text_color_1);
      voiceStateTextValue = uiStateVoiceStateText != null ? uiStateVoiceStateText.resolve(getRoot().getContext()) : null;
      if (uiStateLanguageText != null) {
        languageTextValue = uiStateLanguageText.resolve(getRoot().getContext());
      } else {
        languageTextValue = null;
      }
    } else {
      // Placeholders for definite assignment; with no value bit set, the check below skips
      // applying them.
      avatarAlpha = 0.0F;
      showVoiceState = false;
      showGotoSaveVoiceBtn = false;
      showLanguage = false;
      showDeleteBtn = false;
      showMoreBtn = false;
      languageTextValue = null;
      voiceStateTextValue = null;
      titleValue = null;
      uiStateAvatar = null;
    }
    if ((dirtyFlags & 0x3L) != 0) {
      // View.setAlpha needs API 11 or later; older builds keep the avatar's default alpha.
      if (getBuildSdkInt() >= 11) {
        this.avatar.setAlpha(avatarAlpha);
      }
      ViewBindings.loadImage(this.avatar, uiStateAvatar, null);
      ViewBindings.setVisible(this.deleteBtn, showDeleteBtn);
      ViewBindings.setVisible(this.goToSaveVoiceBtn, showGotoSaveVoiceBtn);
      TextViewBindingAdapter.setText(this.languageText, languageTextValue);
      ViewBindings.setVisible(this.languageText, showLanguage);
      ViewBindings.setVisible(this.voiceStateCard, showVoiceState);
      TextViewBindingAdapter.setText(this.voiceStateText, voiceStateTextValue);
      ViewBindings.setVisible(this.moreBtnLayout, showMoreBtn);
      this.titleText.setTextColor(titleTextColor);
      TextViewBindingAdapter.setText(this.titleText, titleValue);
    }
    // Listeners depend only on 0x2, so a plain uiState update (0x1) never reattaches them.
    if ((dirtyFlags & 0x2L) != 0) {
      ViewBindings.setClickListener(this.deleteBtn, mCallback6);
      ViewBindings.setClickListener(this.goToSaveVoiceBtn, mCallback5);
      ViewBindings.setClickListener(this.moreBtnLayout, mCallback7);
    }
  }

  // 1: more button, 2: go to save voice button, 3: delete button
  @Override
  public final void onItemClick(int sourceId, android.view.View callbackArg_0) {
    switch(sourceId) {
      case 1: {
        // The more action receives the moreIv icon, not the clicked frame passed in callbackArg_0;
        // a null state or action makes the click do nothing.
        MyVoiceItemUiState uiState = this.uiState;
        if (uiState != null) {
          Function1<View, Unit> uiStateOnClickMoreBtnAction = uiState.getOnClickMoreBtnAction();
          if (uiStateOnClickMoreBtnAction != null) {
            uiStateOnClickMoreBtnAction.invoke(this.moreIv);
          }
        }
      }
      break;
      case 2: {
        // The go-to-save and delete actions receive the root view's context rather than a view,
        // with the same null checks.
        MyVoiceItemUiState uiState = this.uiState;
        if (uiState != null) {
          Function1<Context, Unit> uiStateOnClickGoToSaveVoiceBtnAction = uiState.getOnClickGoToSaveVoiceBtnAction();
          if (uiStateOnClickGoToSaveVoiceBtnAction != null) {
            uiStateOnClickGoToSaveVoiceBtnAction.invoke(getRoot().getContext());
          }
        }
      }
      break;
      case 3: {
        MyVoiceItemUiState uiState = this.uiState;
        if (uiState != null) {
          Function1<Context, Unit> uiStateOnClickDeleteBtnAction = uiState.getOnClickDeleteBtnAction();
          if (uiStateOnClickDeleteBtnAction != null) {
            uiStateOnClickDeleteBtnAction.invoke(getRoot().getContext());
          }
        }
      }
      break;
    }
  }
  // dirty flag: bit 0 (0x1L) uiState changed, bit 1 (0x2L) full rebind
  private  long dirtyFlags = 0xffffffffffffffffL;
}
