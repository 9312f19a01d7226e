/*
 * Binds the home screen layout. The constructor maps thirteen slots (the root at 0, the tab
 * container at 1 without an id, the rest by id), passes them to the base class and builds one
 * click listener that calls back into this object. executeBindings attaches that listener to the
 * tab container only on the full-invalidate pass, and onItemClick forwards taps to the current
 * view model's import action. Setting a view model marks a dirty bit and requests a rebind, but
 * the listener reads the model field at tap time, so a replaced model takes effect without
 * re-attaching anything.
 */
package app.binding3;

import android.util.SparseIntArray;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.constraintlayout.utils.widget.ImageFilterView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewpager2.widget.ViewPager2;

import app.ui.binding.ViewBindings;
import com.solviria.app.R;
import com.solviria.app.page.home.HomeViewModel;
import com.solviria.app.widget.AudioControlBar;

import eightbitlab.com.blurview.BlurView;

public class HomeActivityBinding extends HomeLayoutBinding implements app.binding.click.IndexedClickListener.ClickCallback {

  private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;

  private static final SparseIntArray sViewsWithIds = new SparseIntArray();

  static {
    // Ids take slots 2 to 12. Slot 0 is the root and slot 1 is filled without an id, which gives
    // the 13 slots requested from mapBindings.
    sViewsWithIds.put(R.id.viewPager2, 2);
    sViewsWithIds.put(R.id.blue_view, 3);
    sViewsWithIds.put(R.id.audio_control_bar, 4);
    sViewsWithIds.put(R.id.tab_layout, 5);
    sViewsWithIds.put(R.id.tab_home, 6);
    sViewsWithIds.put(R.id.lottie_home, 7);
    sViewsWithIds.put(R.id.txt_home, 8);
    sViewsWithIds.put(R.id.iv_add, 9);
    sViewsWithIds.put(R.id.tab_library, 10);
    sViewsWithIds.put(R.id.iv_library, 11);
    sViewsWithIds.put(R.id.txt_library, 12);
  }

  // listeners
  private final android.view.View.OnClickListener addClickListener;

  public HomeActivityBinding(androidx.databinding.DataBindingComponent bindingComponent, View root) {
    this(bindingComponent, root, androidx.databinding.ViewDataBinding.mapBindings(bindingComponent, root, 13, sIncludes, sViewsWithIds));
  }
  private HomeActivityBinding(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
    super(bindingComponent, root, 0
        , (AudioControlBar) bindings[4]
        , (BlurView) bindings[3]
        , (ConstraintLayout) bindings[0]
        , (AppCompatImageView) bindings[9]
        , (ImageFilterView) bindings[11]
        , (ImageFilterView) bindings[7]
        , (LinearLayoutCompat) bindings[1]
        , (LinearLayoutCompat) bindings[6]
        , (LinearLayoutCompat) bindings[5]
        , (LinearLayoutCompat) bindings[10]
        , (AppCompatTextView) bindings[8]
        , (AppCompatTextView) bindings[12]
        , (ViewPager2) bindings[2]
        );
    this.rootLayout.setTag(null);
    this.tabContainer.setTag(null);
    setRootTag(root);
    // listeners
    addClickListener = new app.binding.click.IndexedClickListener(this, 1);
    // Runs after the listener exists, so the first executeBindings pass (bit 0x2) can attach it to
    // the tab container.
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
        // 0x2 marks the full pass that attaches the click listener; 0x1 is the bit setViewModel
        // sets.
        mDirtyFlags = 0x2L;
    }
    requestRebind();
  }

  @Override
  public boolean hasPendingBindings() {
    synchronized(this) {
      if (mDirtyFlags != 0) {
        return true;
      }
    }
    return false;
  }

  @Override
  public boolean setVariable(int variableId, Object variable)  {
    boolean variableSet = true;
    if (32 == variableId) {
      setViewModel((HomeViewModel) variable);
    }
    else {
      variableSet = false;
    }
      return variableSet;
  }

  public void setViewModel(HomeViewModel viewModel) {
    this.viewModel = viewModel;
    synchronized(this) {
      // Bit 0x1 only records the change. executeBindings acts on 0x2 alone, so this rebind leaves
      // the listener as it is.
      mDirtyFlags |= 0x1L;
    }
    notifyPropertyChanged(32);
    super.requestRebind();
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    return false;
  }

  @Override
  protected void executeBindings() {
    long dirtyFlags = 0;
    synchronized(this) {
      // The flags are copied and cleared under the lock, so a change that arrives during binding
      // sets fresh bits for the next pass instead of being lost.
      dirtyFlags = mDirtyFlags;
      mDirtyFlags = 0;
    }
    if ((dirtyFlags & 0x2L) != 0) {
      ViewBindings.setClickListener(this.tabContainer, this.addClickListener);
    }
  }
  // callback impls
  @Override
  public final void onItemClick(int index0, View view1) {
    // localize variables for thread safety
    // viewModel != null
    boolean viewModelJavaLangObjectNull = false;
    // viewModel
    com.solviria.app.page.home.HomeViewModel viewModel = null;

    // Reading the field once into a local means a concurrent setViewModel cannot swap the model
    // between the null check and the call. With no model, the tap is ignored.
    viewModel = this.viewModel;

    viewModelJavaLangObjectNull = (viewModel) != (null);
    if (viewModelJavaLangObjectNull) {
      viewModel.onImportBooksClick();
    }
  }
  // dirty flag
  private  long mDirtyFlags = 0xffffffffffffffffL;
}
