/*
 * Binds a change-book-cover screen to a ChangeBookCoverViewModel by observing six LiveData values
 * and pushing them into views. Each source sets one bit in mDirtyFlags through onFieldChange.
 * Setting the model sets a bit shared by every source, and invalidateAll sets a full-refresh bit.
 * executeBindings snapshots and clears those bits under a lock, re-reads and re-registers only the
 * LiveData whose bits are set, and then writes only the views tied to them. Views with no
 * expressions are still placed by a fixed id-to-slot table, so the base class can expose them.
 */
package app.binding3;

import android.util.SparseIntArray;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.lifecycle.LiveData;

import com.solviria.app.R;
import com.solviria.app.page.book.cover.ChangeBookCoverViewModel;

import app.ui.binding.ImageResData;
import app.ui.binding.ViewBindings;

@SuppressWarnings("unchecked")
public class ChangeBookCoverBindingImpl extends ChangeBookCoverBinding {
  /**
   * No included layouts are bound here, so mapBindings gets null for the include table.
   */
  private static final ViewDataBinding.IncludedLayouts sIncludes = null;

  /**
   * Maps the ids of views that carry no binding expressions to their slots, 8 through 25. Slots 0
   * to 7 hold the root and the seven views whose tags the constructor clears, and those are found
   * by their binding tags.
   */
  private static final SparseIntArray sViewIdsMap = new SparseIntArray();
  static {
    sViewIdsMap.put(R.id.headerDecoration, 8);
    sViewIdsMap.put(R.id.titleBar, 9);
    sViewIdsMap.put(R.id.btnBackContainer, 10);
    sViewIdsMap.put(R.id.ivBack, 11);
    sViewIdsMap.put(R.id.tvPageTitle, 12);
    sViewIdsMap.put(R.id.customizeSection, 13);
    sViewIdsMap.put(R.id.customizeSectionLeftDivider, 14);
    sViewIdsMap.put(R.id.tvCustomizeSection, 15);
    sViewIdsMap.put(R.id.customizeSectionRightDivider, 16);
    sViewIdsMap.put(R.id.coverPreviewCard, 17);
    sViewIdsMap.put(R.id.btnRemoveCover, 18);
    sViewIdsMap.put(R.id.tvUpload, 19);
    sViewIdsMap.put(R.id.coverBottomBarrier, 20);
    sViewIdsMap.put(R.id.recommendedSection, 21);
    sViewIdsMap.put(R.id.recommendedSectionLeftDivider, 22);
    sViewIdsMap.put(R.id.tvRecommendedSection, 23);
    sViewIdsMap.put(R.id.recommendedSectionRightDivider, 24);
    sViewIdsMap.put(R.id.rvRecommendedCover, 25);
  }
  /**
   * Root of the inflated layout, taken from slot 0 rather than passed to the base class.
   */
  private final ConstraintLayout rootLayout;

  public ChangeBookCoverBindingImpl(DataBindingComponent bindingComponent,
      View root) {
    // 26 is the slot count, one for each mapped view from 0 to 25; the resulting array feeds the
    // private constructor.
    this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 26, sIncludes, sViewIdsMap));
  }
  private ChangeBookCoverBindingImpl(DataBindingComponent bindingComponent, View root,
      Object[] bindings) {
    // 6 is the number of observed local fields, matching LiveData slots 0 to 5 in onFieldChange
    // and updateLiveDataRegistration. Arguments are cast from fixed slots, so each slot number
    // must match the view type at that position in the layout.
    super(bindingComponent, root, 6
        , (android.widget.FrameLayout) bindings[10]
        , (com.google.android.material.button.MaterialButton) bindings[7]
        , (android.widget.FrameLayout) bindings[18]
        , (androidx.constraintlayout.widget.Barrier) bindings[20]
        , (com.google.android.material.card.MaterialCardView) bindings[17]
        , (android.widget.FrameLayout) bindings[1]
        , (androidx.constraintlayout.widget.ConstraintLayout) bindings[13]
        , (android.view.View) bindings[14]
        , (android.view.View) bindings[16]
        , (android.widget.FrameLayout) bindings[8]
        , (android.widget.ImageView) bindings[11]
        , (androidx.appcompat.widget.AppCompatImageView) bindings[2]
        , (androidx.constraintlayout.widget.ConstraintLayout) bindings[21]
        , (android.view.View) bindings[22]
        , (android.view.View) bindings[24]
        , (androidx.recyclerview.widget.RecyclerView) bindings[25]
        , (androidx.constraintlayout.widget.ConstraintLayout) bindings[9]
        , (android.widget.TextView) bindings[6]
        , (android.widget.TextView) bindings[5]
        , (android.widget.TextView) bindings[15]
        , (androidx.appcompat.widget.AppCompatTextView) bindings[3]
        , (android.widget.TextView) bindings[12]
        , (android.widget.TextView) bindings[23]
        , (android.widget.TextView) bindings[19]
        , (android.widget.FrameLayout) bindings[4]
        );
    // The eight views in slots 0 to 7 have their lookup tags cleared once they are mapped.
    this.saveButton.setTag(null);
    this.titleLayout.setTag(null);
    this.backImage.setTag(null);
    this.rootLayout = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
    this.rootLayout.setTag(null);
    this.titleText.setTag(null);
    this.authorText.setTag(null);
    this.priceText.setTag(null);
    this.emptyLayout.setTag(null);
    // Stores this binding on the root view so it can later be looked up from that view.
    setRootTag(root);
    // Replaces the all-ones initial flag value with the full-refresh bit and schedules the first
    // bind, so every view is filled on the first pass.
    invalidateAll();
  }

  /**
   * Assigns 0x80 rather than ORing it in, which is enough because 0x80 is part of every per-source
   * mask in executeBindings, so any bits dropped here are covered anyway.
   */
  @Override
  public void invalidateAll() {
    synchronized(this) {
        mDirtyFlags = 0x80L;
    }
    requestRebind();
  }

  /**
   * True while any bit is set, that is, between a change notification and the next
   * executeBindings, which clears the flags under the same lock.
   */
  @Override
  public boolean hasPendingBindings() {
    synchronized(this) {
      return mDirtyFlags != 0;
    }
  }

  /**
   * Only variable id 19 is accepted and routed to the view model setter. Any other id returns
   * false so the caller knows nothing was set, and a wrong type for id 19 throws
   * ClassCastException.
   */
  @Override
  public boolean setVariable(int variableId, Object variable) {
    boolean variableSet;
    if (19 == variableId) {
      setChangeBookCoverViewModel((ChangeBookCoverViewModel) variable);
      variableSet = true;
    } else {
      variableSet = false;
    }
    return variableSet;
  }

  /**
   * Sets bit 0x40, which every per-source mask includes, so a new model (or null) makes the next
   * pass re-read all six LiveData and move each observer onto the new model's objects; listeners
   * of property 19 are then notified and a rebind is requested.
   */
  public void setChangeBookCoverViewModel(ChangeBookCoverViewModel changeBookCoverViewModel) {
    this.changeBookCoverViewModel = changeBookCoverViewModel;
    synchronized(this) {
      mDirtyFlags |= 0x40L;
    }
    notifyPropertyChanged(19);
    super.requestRebind();
  }

  /**
   * Called when the LiveData in slot localFieldId reports a change; slot numbers match those
   * passed to updateLiveDataRegistration. Returning true makes the base class schedule a rebind,
   * and unknown slots return false.
   */
  @Override
  @SuppressWarnings("unchecked")
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    switch (localFieldId) {
      case 0 :
        return onCoverPathChanged((androidx.lifecycle.LiveData<java.lang.String>) object, fieldId);
      case 1 :
        return onLoadingChanged((androidx.lifecycle.LiveData<java.lang.Boolean>) object, fieldId);
      case 2 :
        return onCoverNameChanged((androidx.lifecycle.LiveData<java.lang.String>) object, fieldId);
      case 3 :
        return onBackgroundColorChanged((androidx.lifecycle.LiveData<java.lang.Integer>) object, fieldId);
      case 4 :
        return onCoverStateChanged((androidx.lifecycle.LiveData<ImageResData>) object, fieldId);
      case 5 :
        return onUploadingChanged((androidx.lifecycle.LiveData<java.lang.Boolean>) object, fieldId);
    }
    return false;
  }
  /**
   * Each handler below sets its own bit (0x1, 0x2, 0x4, 0x8, 0x10 and 0x20 for slots 0 to 5) only
   * for fieldId 0, the whole-object change that LiveData reports; other field ids are ignored.
   */
  private boolean onCoverPathChanged(androidx.lifecycle.LiveData<java.lang.String> ChangeBookCoverViewModelCoverPath, int fieldId) {
    switch (fieldId) {
      case 0 /* All */: {
        synchronized(this) {
          mDirtyFlags |= 0x1L;
        }
        return true;
      }
    }
    return false;
  }
  private boolean onLoadingChanged(androidx.lifecycle.LiveData<java.lang.Boolean> ChangeBookCoverViewModelLoading, int fieldId) {
    switch (fieldId) {
      case 0 /* All */: {
        synchronized(this) {
          mDirtyFlags |= 0x2L;
        }
        return true;
      }
    }
    return false;
  }
  private boolean onCoverNameChanged(androidx.lifecycle.LiveData<java.lang.String> ChangeBookCoverViewModelCoverName, int fieldId) {
    switch (fieldId) {
      case 0 /* All */: {
        synchronized(this) {
          mDirtyFlags |= 0x4L;
        }
        return true;
      }
    }
    return false;
  }
  private boolean onBackgroundColorChanged(androidx.lifecycle.LiveData<java.lang.Integer> ChangeBookCoverViewModelBackgroundRes, int fieldId) {
    switch (fieldId) {
      case 0 /* All */: {
        synchronized(this) {
          mDirtyFlags |= 0x8L;
        }
        return true;
      }
    }
    return false;
  }
  /**
   * Slot 4, bit 0x10: the selected cover style, which drives both the image load and priceText
   * visibility.
   */
  private boolean onCoverStateChanged(androidx.lifecycle.LiveData<ImageResData> ChangeBookCoverViewModelSelectedCoverStyle, int fieldId) {
    switch (fieldId) {
      case 0 /* All */: {
        synchronized(this) {
          mDirtyFlags |= 0x10L;
        }
        return true;
      }
    }
    return false;
  }
  /**
   * Slot 5, bit 0x20: drives the save button's enabled state and its tint.
   */
  private boolean onUploadingChanged(androidx.lifecycle.LiveData<java.lang.Boolean> ChangeBookCoverViewModelUploading, int fieldId) {
    switch (fieldId) {
      case 0 /* All */: {
        synchronized(this) {
          mDirtyFlags |= 0x20L;
        }
        return true;
      }
    }
    return false;
  }

  @Override
  @SuppressWarnings("unchecked")
  protected void executeBindings() {
    long dirtyFlags;
    // Snapshot and clear under the lock the setters use, so a change arriving while views are
    // written sets a fresh bit and causes another pass instead of being lost.
    synchronized(this) {
      dirtyFlags = mDirtyFlags;
      mDirtyFlags = 0L;
    }
    // Read once into a local so every value in this pass comes from the same model, even if the
    // setter runs meanwhile.
    ChangeBookCoverViewModel changeBookCoverViewModel = this.changeBookCoverViewModel;
    int emptyLayoutVisibility;
    String coverNameValue;
    int backgroundResColor;
    ImageResData selectedCoverStyleValue;
    int saveButtonTint;
    String coverPathValue;
    int priceTextVisibility;
    boolean uploadingValue;
    int titleLayoutVisibility;

    // 0xff covers all eight bits. When none are set, the else branch only fills placeholders,
    // which the apply steps never use because their masks miss as well.
    if ((dirtyFlags & 0xffL) != 0L) {
      // Each mask is one source bit plus 0x40 (model changed) and 0x80 (full refresh). For
      // example, 0xc1 = 0x80 | 0x40 | 0x1, so the subtitle LiveData is re-read on its own change,
      // on a new model or after invalidateAll.
      if ((dirtyFlags & 0xc1L) != 0L) {
        LiveData<String> coverPath = (changeBookCoverViewModel != null) ? changeBookCoverViewModel.getSubtitleLive() : null;
        // Moves the slot 0 observer onto this LiveData, or drops it when null, so later changes
        // reach onCoverPathChanged.
        updateLiveDataRegistration(0, coverPath);
        coverPathValue = (coverPath != null) ? coverPath.getValue() : null;
      } else {
        coverPathValue = null;
      }
      long loadingDirtyFlags = dirtyFlags & 0xc2L;
      // Defaults to GONE: priceText stays hidden unless the style step below finds no image.
      priceTextVisibility = View.GONE;
      if (loadingDirtyFlags != 0L) {
        LiveData<Boolean> loading = (changeBookCoverViewModel != null) ? changeBookCoverViewModel.getLoadingLive() : null;
        updateLiveDataRegistration(1, loading);
        // safeUnbox turns a missing model, LiveData or value into false, so a null loading state
        // shows the title layout and hides the empty layout.
        boolean loadingValue = ViewDataBinding.safeUnbox(loading != null ? loading.getValue() : null);
        if (loadingDirtyFlags != 0L) {
          dirtyFlags |= loadingValue ? 33280L : 16640L;
        }
        // When loading is true the two layouts swap, with emptyLayout VISIBLE and titleLayout
        // GONE; false does the reverse.
        emptyLayoutVisibility = loadingValue ? View.VISIBLE : View.GONE;
        titleLayoutVisibility = loadingValue ? View.GONE : View.VISIBLE;
      } else {
        // Placeholders only: the apply step for these views uses the same 0xc2 mask and is skipped
        // whenever this branch runs.
        titleLayoutVisibility = 0;
        emptyLayoutVisibility = 0;
      }
      if ((dirtyFlags & 0xc4L) != 0L) {
        LiveData<String> coverName = (changeBookCoverViewModel != null) ? changeBookCoverViewModel.getTitleLive() : null;
        updateLiveDataRegistration(2, coverName);
        coverNameValue = (coverName != null) ? coverName.getValue() : null;
      } else {
        coverNameValue = null;
      }
      if ((dirtyFlags & 0xc8L) != 0L) {
        LiveData<Integer> backgroundRes = (changeBookCoverViewModel != null) ? changeBookCoverViewModel.getPlaceholderResLive() : null;
        updateLiveDataRegistration(3, backgroundRes);
        // The LiveData value is used as a color resource id and resolved to a color int through
        // the root view's context.
        int backgroundResValue = ViewDataBinding.safeUnbox(backgroundRes != null ? backgroundRes.getValue() : null);
        backgroundResColor = getRoot().getContext().getColor(backgroundResValue);
      } else {
        backgroundResColor = 0;
      }
      long coverStyleDirtyFlags = dirtyFlags & 0xd0L;
      if (coverStyleDirtyFlags != 0L) {
        LiveData<ImageResData> selectedCoverStyle = (changeBookCoverViewModel != null) ? changeBookCoverViewModel.getSelectedCoverStyleLive() : null;
        updateLiveDataRegistration(4, selectedCoverStyle);
        selectedCoverStyleValue = (selectedCoverStyle != null) ? selectedCoverStyle.getValue() : null;
        // A null style value counts as no image. For example, null gives hasImage false and
        // priceText VISIBLE, while a style with an image leaves it GONE.
        boolean hasImage = (selectedCoverStyleValue != null) ? selectedCoverStyleValue.hasImage() : false;
        if (coverStyleDirtyFlags != 0L) {
          dirtyFlags |= !hasImage ? 8192L : 4096L;
        }
        if (!hasImage) {
          priceTextVisibility = View.VISIBLE;
        }
      } else {
        selectedCoverStyleValue = null;
        priceTextVisibility = 0;
      }
      long uploadingDirtyFlags = dirtyFlags & 0xe0L;
      if (uploadingDirtyFlags != 0L) {
        LiveData<Boolean> uploading = (changeBookCoverViewModel != null) ? changeBookCoverViewModel.getSaveEnabledLive() : null;
        updateLiveDataRegistration(5, uploading);
        // Null unboxes to false, so with no value the save button is disabled and gets the
        // disabled background color.
        uploadingValue = ViewDataBinding.safeUnbox(uploading != null ? uploading.getValue() : null);
        if (uploadingDirtyFlags != 0L) {
          dirtyFlags |= uploadingValue ? 2048L : 1024L;
        }
        // Picks one of two core colors for the button tint: the normal one when enabled, the
        // disabled one otherwise.
        saveButtonTint = ViewDataBinding.getColorFromResource(saveButton, uploadingValue ? com.solviria.app.core.R.color.core_color_primary_btn_bg_normal : com.solviria.app.core.R.color.core_color_primary_btn_bg_disabled);
      } else {
        uploadingValue = false;
        saveButtonTint = 0;
      }
    } else {
      titleLayoutVisibility = 0;
      priceTextVisibility = 0;
      uploadingValue = false;
      emptyLayoutVisibility = 0;
      selectedCoverStyleValue = null;
      coverPathValue = null;
      backgroundResColor = 0;
      coverNameValue = null;
      saveButtonTint = 0;
    }
    // Each view is written only under the mask of the values it uses. For example, a change to
    // slot 1 alone (dirty 0x2) matches only 0xc2 and touches just titleLayout and emptyLayout.
    if ((dirtyFlags & 0xe0L) != 0L) {
      this.saveButton.setEnabled(uploadingValue);
      ViewBindings.setBackgroundTint(this.saveButton, saveButtonTint);
    }
    if ((dirtyFlags & 0xc2L) != 0L) {
      this.titleLayout.setVisibility(titleLayoutVisibility);
      this.emptyLayout.setVisibility(emptyLayoutVisibility);
    }
    if ((dirtyFlags & 0xd0L) != 0L) {
      // priceText's visibility is set right after this call, so the hasImage result is what this
      // pass leaves on priceText.
      ViewBindings.loadImage(this.backImage, selectedCoverStyleValue, this.priceText);
      this.priceText.setVisibility(priceTextVisibility);
    }
    if ((dirtyFlags & 0xc1L) != 0L) {
      androidx.databinding.adapters.TextViewBindingAdapter.setText(this.titleText, coverPathValue);
    }
    if ((dirtyFlags & 0xc4L) != 0L) {
      // authorText and priceText both show the title LiveData value; priceText also takes its
      // visibility from the style and its text color from the 0xc8 source.
      androidx.databinding.adapters.TextViewBindingAdapter.setText(this.authorText, coverNameValue);
      androidx.databinding.adapters.TextViewBindingAdapter.setText(this.priceText, coverNameValue);
    }
    if ((dirtyFlags & 0xc8L) != 0L) {
      this.priceText.setTextColor(backgroundResColor);
    }
  }
  /**
   * Bit layout: 0x1 to 0x20 for LiveData slots 0 to 5, 0x40 for a new view model and 0x80 for a
   * full refresh. It starts as all ones, but the constructor's invalidateAll replaces that with
   * 0x80.
   */
  private  long mDirtyFlags = 0xffffffffffffffffL;
}
