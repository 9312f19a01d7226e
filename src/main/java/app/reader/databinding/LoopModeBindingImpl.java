/*
 * Maps an inflated loop mode panel into sixteen slots and hands them to LoopModeBinding. Nothing
 * is bound from data, so executeBindings only zeroes mDirtyFlags, and setVariable accepts any id
 * without storing it. invalidateAll in the constructor makes hasPendingBindings true until that
 * empty pass runs.
 */
package app.reader.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.card.MaterialCardView;
import com.solviria.app.reader.R;

@SuppressWarnings("unchecked")
public class LoopModeBindingImpl extends LoopModeBinding {

  private static final ViewDataBinding.IncludedLayouts sIncludes = null;

  private static final SparseIntArray sViewsWithIds = new SparseIntArray();

  static {
    // Slot 0 is the root. Slots 1 to 3 are close, back and title. Each option then takes three
    // consecutive slots for card, label and state icon: sentence 4–6, paragraph 7–9, chapter 10–12
    // and off 13–15.
    sViewsWithIds.put(R.id.img_slide_close, 1);
    sViewsWithIds.put(R.id.iv_loop_back, 2);
    sViewsWithIds.put(R.id.tv_loop_title, 3);
    sViewsWithIds.put(R.id.card_loop_sentence, 4);
    sViewsWithIds.put(R.id.tv_loop_sentence, 5);
    sViewsWithIds.put(R.id.iv_loop_sentence_state, 6);
    sViewsWithIds.put(R.id.card_loop_paragraph, 7);
    sViewsWithIds.put(R.id.tv_loop_paragraph, 8);
    sViewsWithIds.put(R.id.iv_loop_paragraph_state, 9);
    sViewsWithIds.put(R.id.card_loop_chapter, 10);
    sViewsWithIds.put(R.id.tv_loop_chapter, 11);
    sViewsWithIds.put(R.id.iv_loop_chapter_state, 12);
    sViewsWithIds.put(R.id.card_loop_off, 13);
    sViewsWithIds.put(R.id.tv_loop_off, 14);
    sViewsWithIds.put(R.id.iv_loop_off_state, 15);
  }

  /**
   * Starts with every bit set. invalidateAll later narrows it to 0x1, and executeBindings resets
   * it to 0.
   */
  private long mDirtyFlags = -1;

  public LoopModeBindingImpl(DataBindingComponent bindingComponent, View view) {
    // The count 16 leaves room for the root plus the fifteen id slots.
    this(bindingComponent, view, ViewDataBinding.mapBindings(bindingComponent, view, 16, sIncludes, sViewsWithIds));
  }

  @Override
  protected void executeBindings() {
    synchronized (this) {
      mDirtyFlags = 0;
    }
  }

  private LoopModeBindingImpl(DataBindingComponent bindingComponent, View root,
      Object[] bindings) {
    // Arguments follow the base constructor's alphabetical order, so the slots jump.
    // cardLoopChapter is slot 10, cardLoopOff is 13, and the root ConstraintLayout from slot 0
    // goes into rootLayout.
    super(bindingComponent, root, 0
        , (MaterialCardView) bindings[10]
        , (MaterialCardView) bindings[13]
        , (MaterialCardView) bindings[7]
        , (MaterialCardView) bindings[4]
        , (FrameLayout) bindings[1]
        , (AppCompatImageView) bindings[2]
        , (AppCompatImageView) bindings[12]
        , (AppCompatImageView) bindings[15]
        , (AppCompatImageView) bindings[9]
        , (AppCompatImageView) bindings[6]
        , (ConstraintLayout) bindings[0]
        , (AppCompatTextView) bindings[11]
        , (AppCompatTextView) bindings[14]
        , (AppCompatTextView) bindings[8]
        , (AppCompatTextView) bindings[5]
        , (AppCompatTextView) bindings[3]
    );
    // Clears the root's tag once it is mapped. setRootTag then lets the root view lead back to
    // this binding.
    this.rootLayout.setTag(null);
    setRootTag(root);
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized (this) {
      mDirtyFlags = 0x1L;
    }
    requestRebind();
  }

  @Override
  public boolean hasPendingBindings() {
    synchronized (this) {
      if (mDirtyFlags != 0) {
        return true;
      }
    }
    return false;
  }

  @Override
  public boolean setVariable(int variableId, Object variable) {
    // Stores nothing and reports success for any id, because the layout declares no variables.
    return true;
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    return false;
  }

}
