/*
 * Binds the book detail screen to a BookDetailViewModel whose getBookDetailUiState LiveData
 * supplies title, author, cover, introduction and an ObservableBoolean expanded flag.
 * executeBindings registers both observables: a new LiveData value sets bit 2, a flip of the
 * expanded flag sets bit 1, and either leads through onFieldChange to a rebind. The constructor
 * creates four indexed click listeners, and the initial pass attaches them. onItemClick looks up
 * the current ui state at click time rather than caching it.
 */
package app.binding3;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ObservableBoolean;
import androidx.databinding.ViewDataBinding;
import androidx.lifecycle.LiveData;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.solviria.app.R;
import com.solviria.app.page.book.detail.BaseBookDetailViewModel;
import com.solviria.app.page.book.detail.openlibrary.BookDetailViewModel;
import com.solviria.app.page.book.detail.openlibrary.uistate.BookDetailUiState;
import com.solviria.app.page.book.detail.openlibrary.widget.AddingToBookshelfView;

import app.binding.click.IndexedClickListener;
import kotlin.jvm.functions.Function0;
import app.image.source.TextSpec;
import kotlin.Unit;
import app.ui.binding.ImageResData;
import app.ui.binding.ViewBindings;

public class BookDetailBindingImpl extends BookDetailBinding implements IndexedClickListener.ClickCallback {
  private static final IncludedLayouts includes = null;

  /**
   * Layout ids of views without binding expressions, mapped to slots 10 to 15, which reach the
   * superclass as plain view references.
   */
  private static final SparseIntArray viewIdMap = new SparseIntArray();
  static {
    viewIdMap.put(R.id.scrollView, 10);
    viewIdMap.put(R.id.fl_cover, 11);
    viewIdMap.put(R.id.fileTypeLabelRecyclerView, 12);
    viewIdMap.put(R.id.bookInfoItemRecyclerView, 13);
    viewIdMap.put(R.id.bottomContainer, 14);
    viewIdMap.put(R.id.addToBookshelfView, 15);
  }

  // views
  private final ConstraintLayout rootLayout;

  private final AppCompatTextView titleText;

  private final AppCompatTextView authorText;

  private final ConstraintLayout actionLayout;

  private final AppCompatTextView shelfToggleText;

  private final View.OnClickListener infoClickListener;

  private final View.OnClickListener addToShelfClickListener;

  private final View.OnClickListener retryClickListener;

  private final View.OnClickListener openClickListener;

  // dirty bits: 1 expanded state, 2 ui state, 4 view model, 8 initial bind
  private long dirtyFlags = -1;
  /**
   * Maps 16 views into one array: slots 0 to 9 are tagged bound views, and 10 to 15 come from
   * viewIdMap.
   */
  public BookDetailBindingImpl(DataBindingComponent bindingComponent, View root) {
    this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 16, includes, viewIdMap));
  }

  /**
   * Local field 1 is the ui state LiveData. fieldId 0 is a whole-value change: it marks bit 2 and
   * returns true so a rebind is scheduled. Other field ids are ignored.
   */
  private boolean onUiStateChanged(LiveData<BookDetailUiState> uiState, int fieldId) {
    if (fieldId == 0) {
      synchronized(this) {
          dirtyFlags |= 2;
        }
      return true;
    }
    return false;
  }

  /**
   * Receives the ObservableBoolean registered as local field 0 in executeBindings, which is the ui
   * state's getExpanded value; a change marks bit 1.
   */
  private boolean onLoadingChanged(ObservableBoolean loading, int fieldId) {
    if (fieldId == 0) {
      synchronized(this) {
          dirtyFlags |= 1;
        }
      return true;
    }
    return false;
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
        // Bit 8 alone falls inside masks 0xf, 0xe and 8, so every view is rewritten and all
        // listeners are attached.
        dirtyFlags = 8;
      }
    requestRebind();
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    // Slot numbers must match those given to updateRegistration (0) and updateLiveDataRegistration
    // (1) in executeBindings.
    switch (localFieldId) {
      case 0 :
        return onLoadingChanged(((ObservableBoolean) object), fieldId);
      case 1 :
        return onUiStateChanged(((LiveData<BookDetailUiState>) object), fieldId);
    }
    return false;
  }

  @Override
  public boolean setVariable(int variableId, Object variable) {
    boolean variableSet = true;
    // 9 is the id of the viewModel variable; other ids return false.
    if (9 == variableId) {
      setViewModel((BookDetailViewModel) variable);
    }
    else  {
      variableSet = false;
    }
    return variableSet;
  }

  @Override
  public final void onItemClick(int sourceId, View itemView) {
    // Source ids match the second argument of each IndexedClickListener in the constructor: 1 and
    // 2 toggle expansion, 3 runs the ui state's retry action, and 4 calls onMoreEditionsClick.
    switch(sourceId) {
      case 1: {
        // Each hop (model, LiveData, current value) is null-checked, so a click before any state
        // exists does nothing.
        BookDetailViewModel vm = mViewModel;
        if (vm != null) {
          LiveData<BookDetailUiState> uiState = vm.getBookDetailUiState();
          if (uiState != null) {
            BookDetailUiState uiStateGetValue = uiState.getValue();
            if (uiStateGetValue != null) {
              uiStateGetValue.toggleExpanded();
            }
          }
        }
        break;
      }
      case 2: {
        BookDetailViewModel vm = mViewModel;
        if (vm != null) {
          LiveData<BookDetailUiState> uiState = vm.getBookDetailUiState();
          if (uiState != null) {
            BookDetailUiState uiStateGetValue = uiState.getValue();
            if (uiStateGetValue != null) {
              uiStateGetValue.toggleExpanded();
            }
          }
        }
        break;
      }
      case 3: {
        BookDetailViewModel vm = mViewModel;
        if (vm != null) {
          LiveData<BookDetailUiState> uiState = vm.getBookDetailUiState();
          if (uiState != null) {
            BookDetailUiState uiStateGetValue = uiState.getValue();
            if (uiStateGetValue != null) {
              // A null action means the click does nothing.
              Function0<Unit> coverClickAction = uiStateGetValue.getRetryAction();
              if (coverClickAction != null) {
                coverClickAction.invoke();
              }
            }
          }
        }
        break;
      }
      case 4: {
        BaseBookDetailViewModel vm = mViewModel;
        if (vm != null) {
          vm.onMoreEditionsClick();
        }
        break;
      }
    }
  }
  /**
   * ORs in bit 4 so pending bits such as the initial bind are kept; requestRebind then schedules
   * executeBindings.
   */
  public void setViewModel(BookDetailViewModel variable) {
        this.mViewModel = variable;
        synchronized(this) {
          dirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(9);
        super.requestRebind();
      }

  @Override
  protected void executeBindings() {
    long dirtyFlags;
    // Snapshots and clears the flags under the lock so bits set during this pass trigger a later
    // rebind instead of being lost.
    synchronized(this) {
      dirtyFlags = this.dirtyFlags;
      this.dirtyFlags = 0;
    }
    BookDetailViewModel viewModel = this.mViewModel;
    long changedFlags = dirtyFlags & 0xfL;
    boolean expanded = false;
    boolean showIntroduction = false;
    CharSequence author;
    CharSequence introduction;
    String shelfToggleDescription;
    CharSequence title;
    ImageResData cover;
    if (changedFlags != 0L) {
      LiveData<BookDetailUiState> uiState;
      if (viewModel != null) {
        uiState = viewModel.getBookDetailUiState();
      } else {
        uiState = null;
      }
      // Registering on every pass moves the observer from any previous LiveData to the current
      // one, or drops it when the model or its LiveData is null.
      this.updateLiveDataRegistration(1, uiState);
      BookDetailUiState uiUiStateGetValue;
      if (uiState != null) {
        uiUiStateGetValue = uiState.getValue();
      } else {
        uiUiStateGetValue = null;
      }
      // Title, author, cover and the introduction visibility are read only for bits 2, 4 or 8. A
      // flip of the expanded flag alone (bit 1) leaves them unread, and the view block below uses
      // the same 0xe mask, so they are not rewritten.
      if ((dirtyFlags & 0xeL) != 0L) {
        TextSpec titleSpec;
        TextSpec authorSpec;
        if (uiUiStateGetValue != null) {
          titleSpec = uiUiStateGetValue.getTitle();
          showIntroduction = uiUiStateGetValue.getShowIntroduction();
          authorSpec = uiUiStateGetValue.getAuthor();
          cover = uiUiStateGetValue.getCover();
        } else {
          titleSpec = null;
          authorSpec = null;
          cover = null;
        }
        title = titleSpec != null ? titleSpec.resolve(this.getRoot().getContext()) : null;
        author = authorSpec != null ? authorSpec.resolve(this.getRoot().getContext()) : null;
      } else {
        title = null;
        author = null;
        cover = null;
      }
      ObservableBoolean expandedState;
      TextSpec introductionSpec;
      // Expanded state and introduction are read for any bit, because the expandable text below is
      // rewritten on every pass.
      if (uiUiStateGetValue != null) {
        expandedState = uiUiStateGetValue.getExpanded();
        introductionSpec = uiUiStateGetValue.getIntroduction();
      } else {
        introductionSpec = null;
        expandedState = null;
      }
      // Registration follows the current ui state's ObservableBoolean, so once a new ui state
      // arrives, toggles on the old one no longer cause rebinds.
      this.updateRegistration(0, expandedState);
      if (expandedState != null) {
        expanded = expandedState.get();
      }
      if (changedFlags != 0L) {
        dirtyFlags |= expanded ? 32L : 16L;
      }
      introduction = introductionSpec != null ? introductionSpec.resolve(this.getRoot().getContext()) : null;
      // Chooses between two string resources by the expanded flag, loaded through the toggle
      // view's resources.
      shelfToggleDescription = this.shelfToggleText.getResources().getString(expanded ? 2131821275 : 2131821252);
    } else {
      title = null;
      cover = null;
      author = null;
      shelfToggleDescription = null;
      introduction = null;
    }
    // Listeners go on only in the initial pass: the cover image gets source 3, the toggle text and
    // button layout get sources 1 and 2, and the read button gets source 4.
    if ((dirtyFlags & 8L) != 0L) {
      ViewBindings.setClickListener(this.coverImage, this.infoClickListener);
      this.shelfToggleText.setOnClickListener(this.addToShelfClickListener);
      this.buttonLayout.setOnClickListener(this.openClickListener);
      ViewBindings.setClickListener(this.readButton, this.retryClickListener);
    }
    if ((dirtyFlags & 0xeL) != 0L) {
      // The title goes into both titleView and titleText, and titleView is also passed to
      // loadImage alongside the background image.
      ViewBindings.loadImage(this.backgroundImage, cover, this.titleView);
      androidx.databinding.adapters.TextViewBindingAdapter.setText(this.titleView, title);
      androidx.databinding.adapters.TextViewBindingAdapter.setText(this.titleText, title);
      androidx.databinding.adapters.TextViewBindingAdapter.setText(this.authorText, author);
      ViewBindings.setVisible(this.actionLayout, showIntroduction);
    }
    if ((dirtyFlags & 0xfL) != 0L) {
      // setStateDescription exists only from API 30, so older devices skip it but still get the
      // text update below.
      if (getBuildSdkInt() >= 30) {
        this.shelfToggleText.setStateDescription(shelfToggleDescription);
      }
      // Runs for any bit, including bit 1 alone, so toggling expansion updates this text without
      // touching title, author or cover.
      ViewBindings.setExpandableText(this.shelfToggleText, introduction, expanded, this.buttonLayout, 3);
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

  private BookDetailBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    // 2 observable slots, matching local fields 0 and 1 handled in onFieldChange.
    super(bindingComponent, root, 2
        , (AddingToBookshelfView) bindings[15]
        , (RecyclerView) bindings[13]
        , (LinearLayout) bindings[14]
        , (AppCompatImageView) bindings[8]
        , (AppCompatImageView) bindings[1]
        , (AppCompatTextView) bindings[2]
        , (RecyclerView) bindings[12]
        , (MaterialCardView) bindings[11]
        , (LinearLayout) bindings[7]
        , (MaterialButton) bindings[9]
        , (NestedScrollView) bindings[10]
        );
    // Clears the tags that the mapping step used to find bound views.
    this.coverImage.setTag(null);
    this.backgroundImage.setTag(null);
    this.titleView.setTag(null);
    this.rootLayout = (ConstraintLayout) bindings[0];
    this.rootLayout.setTag(null);
    this.titleText = (AppCompatTextView) bindings[3];
    this.titleText.setTag(null);
    this.authorText = (AppCompatTextView) bindings[4];
    this.authorText.setTag(null);
    this.actionLayout = (ConstraintLayout) bindings[5];
    this.actionLayout.setTag(null);
    this.shelfToggleText = (AppCompatTextView) bindings[6];
    this.shelfToggleText.setTag(null);
    this.buttonLayout.setTag(null);
    this.readButton.setTag(null);
    setRootTag(root);

    // listeners
    this.infoClickListener = new IndexedClickListener(this, 3);
    // Each listener carries the source id that onItemClick switches on; changing an id here
    // changes which action the view triggers.
    this.addToShelfClickListener = new IndexedClickListener(this, 1);
    this.retryClickListener = new IndexedClickListener(this, 4);
    this.openClickListener = new IndexedClickListener(this, 2);
    // Called last so the first full pass sees every field and listener in place.
    invalidateAll();
  }

}
