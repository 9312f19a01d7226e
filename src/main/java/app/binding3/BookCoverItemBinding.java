/*
 * Binds one book cover list item to a BookItemViewModel. Setting the model marks bit 1 dirty and
 * schedules a rebind. executeBindings then reads title, subtitle, badge flag and cover from the
 * model and pushes them into the views. The constructor maps the views, builds one indexed click
 * listener and calls invalidateAll, so the first pass also attaches that listener to the root
 * layout. Clicks come back through onItemClick, which forwards them to the current model.
 */
package app.binding3;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.card.MaterialCardView;
import com.solviria.app.R;

import app.binding.click.IndexedClickListener;
import app.ui.note.BookItemViewModel;
import app.image.source.TextSpec;
import app.ui.binding.ImageResData;
import app.ui.binding.ViewBindings;

public class BookCoverItemBinding extends ItemCardBinding implements IndexedClickListener.ClickCallback {
  private static final IncludedLayouts includes = null;

  /**
   * Maps layout ids of views with no binding expression to array slots. Slots 6 and 7 become the
   * card and cover layout handed to the superclass.
   */
  private static final SparseIntArray viewIdMap = new SparseIntArray();
  static {
    viewIdMap.put(R.id.coverContainerCardView, 6);
    viewIdMap.put(R.id.coverLayout, 7);
  }

  // views
  private final FrameLayout rootLayout;

  private final AppCompatTextView titleText;

  private final MaterialCardView badgeCard;

  private final AppCompatTextView subtitleText;

  private final View.OnClickListener coverClickListener;

  // dirty bits: 1 item view model, 2 initial bind
  private long dirtyFlags = -1;
  /**
   * Finds all 8 views under root in one walk. Slots 0 to 5 come from tagged bound views, and 6 and
   * 7 come from viewIdMap; the array then goes to the private constructor.
   */
  public BookCoverItemBinding(DataBindingComponent bindingComponent, View root) {
    this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 8, includes, viewIdMap));
  }

  /**
   * Replaces any pending bits with bit 2 alone, which means a full pass: 2 & 0x3 is nonzero, so
   * every view is rewritten, and 2 & 0x2 also reattaches the click listener.
   */
  @Override
  public void invalidateAll() {
    synchronized(this) {
        dirtyFlags = 2;
      }
    requestRebind();
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    // No observable fields are registered (the superclass gets 0), so no change notification can
    // call for a rebind.
    return false;
  }

  @Override
  public boolean setVariable(int variableId, Object variable) {
    boolean variableSet = true;
    // 17 is the id of the item view model variable; any other id is reported as not handled by
    // returning false.
    if (17 == variableId) {
      setItemViewModel((BookItemViewModel) variable);
    }
    else  {
      variableSet = false;
    }
    return variableSet;
  }

  @Override
  public final void onItemClick(int sourceId, View itemView) {
    // Reads the model into a local once, so the null check and the call see the same object; with
    // no model the click is dropped.
    BookItemViewModel vm = viewModel;
    if (vm != null) {
      vm.onItemClick();
    }
  }
  /**
   * ORs in bit 1 rather than assigning it, so a pending initial bind (bit 2) is kept;
   * requestRebind then schedules executeBindings.
   */
  public void setItemViewModel(BookItemViewModel variable) {
        this.viewModel = variable;
        synchronized(this) {
          dirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(17);
        super.requestRebind();
      }

  @Override
  protected void executeBindings() {
    long dirtyFlags;
    // Snapshots and clears the flags under the lock, so a setter that runs during this pass sets
    // fresh bits and gets its own later rebind.
    synchronized(this) {
      dirtyFlags = this.dirtyFlags;
      this.dirtyFlags = 0;
    }
    BookItemViewModel itemViewModel = this.viewModel;
    long changedFlags = dirtyFlags & 0x3L;
    // Starts at 0, the value of View.VISIBLE, and becomes GONE only when the cover reports an
    // image.
    int iconTextViewsViewModelVisibilityTitle = 0;
    CharSequence stringAccessCoreJavaLangObjectNullValue = null;
    ImageResData javaLangObjectNull = null;
    boolean itemViewModelIsBadgeVisible;
    CharSequence stringAccessCoreJavaLangObjectNullStringValue;

    if (changedFlags != 0) {
      TextSpec itemViewModelGetTitle;
      TextSpec itemViewModelSubtitle;
      // A null model gives null texts, no cover and a hidden badge, which overwrites whatever an
      // earlier item left in a recycled view.
      if (itemViewModel != null) {
        itemViewModelGetTitle = itemViewModel.getTitle();
        itemViewModelIsBadgeVisible = itemViewModel.isBadgeVisible();
        itemViewModelSubtitle = itemViewModel.getSubtitle();
        javaLangObjectNull = itemViewModel.getCover();
      } else {
        itemViewModelIsBadgeVisible = false;
        javaLangObjectNull = null;
        itemViewModelGetTitle = null;
        itemViewModelSubtitle = null;
      }
      if (itemViewModelGetTitle != null) {
        stringAccessCoreJavaLangObjectNullStringValue = itemViewModelGetTitle.resolve(this.getRoot().getContext());
      } else {
        stringAccessCoreJavaLangObjectNullStringValue = null;
      }
      if (itemViewModelSubtitle != null) {
        stringAccessCoreJavaLangObjectNullValue = itemViewModelSubtitle.resolve(this.getRoot().getContext());
      }
      boolean iconTextViewsViewModelCoverHasImage;
      if (javaLangObjectNull != null) {
        iconTextViewsViewModelCoverHasImage = javaLangObjectNull.hasImage();
      } else {
        iconTextViewsViewModelCoverHasImage = false;
      }
      if (changedFlags != 0) {
        if (!iconTextViewsViewModelCoverHasImage) {
          dirtyFlags |= 0x8L;
        }
        else {
          dirtyFlags |= 0x4L;
        }
      }
      // the label is hidden once the cover has an image
      if (iconTextViewsViewModelCoverHasImage) {
        iconTextViewsViewModelVisibilityTitle = View.GONE;
      }
    } else {
      itemViewModelIsBadgeVisible = false;
      stringAccessCoreJavaLangObjectNullValue = null;
      stringAccessCoreJavaLangObjectNullStringValue = null;
    }
    if ((dirtyFlags & 0x3L) != 0) {
      // The title is written into both label and titleText, so the label carries the title while
      // the cover has no image.
      ViewBindings.loadImage(this.icon, javaLangObjectNull, this.label);
      androidx.databinding.adapters.TextViewBindingAdapter.setText(this.label, stringAccessCoreJavaLangObjectNullStringValue);
      this.label.setVisibility(iconTextViewsViewModelVisibilityTitle);
      androidx.databinding.adapters.TextViewBindingAdapter.setText(this.titleText, stringAccessCoreJavaLangObjectNullStringValue);
      ViewBindings.setVisible(this.badgeCard, itemViewModelIsBadgeVisible);
      androidx.databinding.adapters.TextViewBindingAdapter.setText(this.subtitleText, stringAccessCoreJavaLangObjectNullValue);
    }
    // Only the initial bind attaches the listener, since the listener object is fixed for the life
    // of this binding.
    if ((dirtyFlags & 0x2L) != 0) {
      ViewBindings.setClickListener(this.rootLayout, this.coverClickListener);
    }
  }

  @Override
  public boolean hasPendingBindings() {
    synchronized(this) {
      if (dirtyFlags != 0) {
        return true;
      }
    }
    return false;
  }

  private BookCoverItemBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    // 0 observable fields; slots 1 and 2 are the icon and label the superclass exposes, and 6 and
    // 7 come from viewIdMap.
    super(bindingComponent, root, 0
        , (MaterialCardView) bindings[6]
        , (AppCompatImageView) bindings[1]
        , (FrameLayout) bindings[7]
        , (AppCompatTextView) bindings[2]
        );
    // Clears the view tags that the mapping step used to locate bound views.
    this.icon.setTag(null);
    this.label.setTag(null);
    this.rootLayout = (FrameLayout) bindings[0];
    this.rootLayout.setTag(null);
    this.titleText = (AppCompatTextView) bindings[3];
    this.titleText.setTag(null);
    this.badgeCard = (MaterialCardView) bindings[4];
    this.badgeCard.setTag(null);
    this.subtitleText = (AppCompatTextView) bindings[5];
    this.subtitleText.setTag(null);
    setRootTag(root);

    // listeners
    this.coverClickListener = new IndexedClickListener(this, 1);
    // Runs last so the first pass sees every field set; it schedules a full pass rather than
    // binding at once.
    invalidateAll();
  }
}
