/*
 * Binds the home header to a HomeViewModel: the avatar image comes from the current value of
 * getBookListState, a LiveData that executeBindings observes as local field 0. The initial pass
 * sets two indexed click listeners on the avatar and config views. onItemClick sends source 1 to
 * onClickConfig and source 2 to the ui state's avatar click action. A new model or a new LiveData
 * value marks a dirty bit, and the rebind that follows reloads the avatar.
 */
package app.binding3;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.lifecycle.LiveData;

import com.google.android.material.imageview.ShapeableImageView;
import com.solviria.app.R;
import com.solviria.app.page.home.HomeViewModel;

import app.binding.click.IndexedClickListener;
import kotlin.jvm.functions.Function0;
import app.ui.state.HomeTitleUiState;
import kotlin.Unit;
import app.ui.binding.ImageResData;
import app.ui.binding.ViewBindings;

public class HomeHeaderBindingImpl extends HomeHeaderBinding implements IndexedClickListener.ClickCallback {
  private static final IncludedLayouts includes = null;

  /**
   * Slots 3 and 4 hold views without binding expressions, which are passed to the superclass.
   */
  private static final SparseIntArray viewIdMap = new SparseIntArray();
  static {
    viewIdMap.put(R.id.updatePaddingView, 3);
    viewIdMap.put(R.id.ralravexIconIv, 4);
  }

  // views
  private final FrameLayout rootLayout;

  private final View.OnClickListener itemClickListener;

  private final View.OnClickListener configClickListener;

  // dirty bits: 1 book list state, 2 view model, 4 initial bind
  private long dirtyFlags = -1;
  /**
   * Five slots: 0 to 2 are tagged bound views, and 3 and 4 come from viewIdMap.
   */
  public HomeHeaderBindingImpl(DataBindingComponent bindingComponent, View root) {
    this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 5, includes, viewIdMap));
  }

  /**
   * fieldId 0 is a whole-value change of the LiveData; it sets bit 1 and returns true so a rebind
   * follows.
   */
  private boolean onFeedChanged(LiveData<HomeTitleUiState> feed, int fieldId) {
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
        // Bit 4 alone gives a full pass: 0x7 & 4 is nonzero, so the avatar is reloaded, and both
        // listeners are attached.
        dirtyFlags = 4;
      }
    requestRebind();
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    switch (localFieldId) {
      case 0 :
        return onFeedChanged(((LiveData<HomeTitleUiState>) object), fieldId);
    }
    return false;
  }

  @Override
  public boolean setVariable(int variableId, Object variable) {
    boolean variableSet = true;
    // 32 is the viewModel variable id; other ids return false.
    if (32 == variableId) {
      setViewModel((HomeViewModel) variable);
    }
    else  {
      variableSet = false;
    }
    return variableSet;
  }

  @Override
  public final void onItemClick(int sourceId, View itemView) {
    switch(sourceId) {
      case 1: {
        // With no model, the click does nothing.
        HomeViewModel vm = viewModel;
        if (vm != null) {
          vm.onClickConfig();
        }
        break;
      }
      case 2: {
        HomeViewModel vm = viewModel;
        if (vm != null) {
          // The avatar action is looked up at click time, so it follows the latest ui state value;
          // any null along the way ends the click.
          LiveData<HomeTitleUiState> bookListState = vm.getBookListState();
          if (bookListState != null) {
            HomeTitleUiState bookListStateGetValue = bookListState.getValue();
            if (bookListStateGetValue != null) {
              Function0<Unit> avatarClickAction = bookListStateGetValue.getAvatarClickAction();
              if (avatarClickAction != null) {
                avatarClickAction.invoke();
              }
            }
          }
        }
        break;
      }
    }
  }

  /**
   * ORs in bit 2 so a pending initial bind is kept.
   */
  @Override
  public void setViewModel(HomeViewModel variable) {
        this.viewModel = variable;
        synchronized(this) {
          dirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(32);
        super.requestRebind();
      }

  @Override
  protected void executeBindings() {
    long dirtyFlags;
    synchronized(this) {
      dirtyFlags = this.dirtyFlags;
      this.dirtyFlags = 0;
    }
    HomeViewModel viewModel = this.viewModel;
    long changedFlags = 0x7L & dirtyFlags;
    ImageResData avatarData;

    if (changedFlags != 0) {
      LiveData<HomeTitleUiState> bookListState;
      if (viewModel != null) {
        bookListState = viewModel.getBookListState();
      } else {
        bookListState = null;
      }
      // Moves the LiveData observer to the current model's state, or removes it when there is
      // none, so after a model swap the old state no longer triggers rebinds.
      this.updateLiveDataRegistration(0, bookListState);
      HomeTitleUiState bookListStateValue;
      if (bookListState != null) {
        bookListStateValue = bookListState.getValue();
      } else {
        bookListStateValue = null;
      }
      if (bookListStateValue != null) {
        avatarData = bookListStateValue.getAvatarData();
      } else {
        avatarData = null;
      }
    } else {
      avatarData = null;
    }
    // Listeners are attached only in the initial pass.
    if ((dirtyFlags & 0x4L) != 0) {
      ViewBindings.setClickListener(this.avatarSiv, this.itemClickListener);
      ViewBindings.setClickListener(this.configIv, this.configClickListener);
    }
    if (changedFlags != 0) {
      // Runs for any pending bit, so a null model or state still calls loadImage, with null data.
      ViewBindings.loadImage(this.avatarSiv, avatarData, null);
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

  private HomeHeaderBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    // 1 observable slot, used by the book list LiveData.
    super(bindingComponent, root, 1
        , (ShapeableImageView) bindings[2]
        , (AppCompatImageView) bindings[1]
        , (AppCompatImageView) bindings[4]
        , (LinearLayout) bindings[3]
        );
    this.avatarSiv.setTag(null);
    this.configIv.setTag(null);
    this.rootLayout = (FrameLayout) bindings[0];
    this.rootLayout.setTag(null);
    setRootTag(root);

    // listeners
    this.itemClickListener = new IndexedClickListener(this, 2);
    // Source ids 2 and 1 match the cases in onItemClick: the avatar runs the state action, and
    // config calls onClickConfig.
    this.configClickListener = new IndexedClickListener(this, 1);
    invalidateAll();
  }

}
