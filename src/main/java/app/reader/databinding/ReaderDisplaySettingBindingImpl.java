/*
 * Fills ReaderDisplaySettingBinding from the inflated display-setting tree and keeps an empty
 * binding cycle, since no variables or observable fields are bound. The public constructor has
 * mapBindings place scrollRoot at slot 0 and 27 views by id at slots 1 to 27. The private
 * constructor casts the slots into the parent's fields in its parameter order, then tags the root
 * and calls invalidateAll.
 */
package app.reader.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.solviria.app.reader.R;

public class ReaderDisplaySettingBindingImpl extends ReaderDisplaySettingBinding {
  private static final IncludedLayouts includes = null;

  /**
   * Maps 27 ids to slots 1 to 27. The 28 passed to mapBindings is that count plus slot 0 for
   * scrollRoot.
   */
  private static final SparseIntArray viewIdToIndex = new SparseIntArray();

  /**
   * invalidateAll sets this to 1 and executeBindings sets it to 0. The initial -1 keeps
   * hasPendingBindings true until the first pass.
   */
  private long dirtyFlags = -1L;

  static {
    viewIdToIndex.put(R.id.cl_content, 1);
    viewIdToIndex.put(R.id.ll_back, 2);
    viewIdToIndex.put(R.id.iv_back, 3);
    viewIdToIndex.put(R.id.tv_title, 4);
    viewIdToIndex.put(R.id.ll_show_chapter_title, 5);
    viewIdToIndex.put(R.id.tv_show_chapter_title, 6);
    viewIdToIndex.put(R.id.switch_show_chapter_title, 7);
    viewIdToIndex.put(R.id.ll_time_battery, 8);
    viewIdToIndex.put(R.id.tv_time_battery, 9);
    viewIdToIndex.put(R.id.switch_time_battery, 10);
    viewIdToIndex.put(R.id.tv_reading_progress, 11);
    viewIdToIndex.put(R.id.tv_progress_display_range, 12);
    viewIdToIndex.put(R.id.ll_progress_range_options, 13);
    viewIdToIndex.put(R.id.btn_full_book, 14);
    viewIdToIndex.put(R.id.btn_current_chapter, 15);
    viewIdToIndex.put(R.id.tv_progress_info_format, 16);
    viewIdToIndex.put(R.id.ll_progress_info_options, 17);
    viewIdToIndex.put(R.id.btn_percentage, 18);
    viewIdToIndex.put(R.id.btn_page_number, 19);
    viewIdToIndex.put(R.id.btn_hidden, 20);
    viewIdToIndex.put(R.id.card_progress_preview, 21);
    viewIdToIndex.put(R.id.tv_preview_chapter, 22);
    viewIdToIndex.put(R.id.view_preview_bar_first, 23);
    viewIdToIndex.put(R.id.view_preview_bar_second, 24);
    viewIdToIndex.put(R.id.tv_preview_time, 25);
    viewIdToIndex.put(R.id.iv_preview_battery, 26);
    viewIdToIndex.put(R.id.tv_preview_percent, 27);
  }

  public ReaderDisplaySettingBindingImpl(DataBindingComponent bindingComponent, View root) {
    // mapBindings returns an array indexed by slot, and this array is handed to the private
    // constructor below.
    this(bindingComponent, root, mapBindings(bindingComponent, root, 28, includes, viewIdToIndex));
  }

  @Override
  public void invalidateAll() {
    synchronized (this) {
      dirtyFlags = 1L;
    }
    // Marks a full rebind, then asks the framework to schedule executeBindings.
    requestRebind();
  }

  @Override
  public boolean hasPendingBindings() {
    synchronized (this) {
      if (dirtyFlags != 0) {
        return true;
      }
    }
    return false;
  }

  @Override
  public boolean setVariable(int variableId, Object variable) {
    // No variable is kept, so the value is discarded for every id.
    return true;
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    switch (localFieldId) {
      // The local field count is 0 and no cases exist, so every change is reported as unhandled.
      default: return false;
    }
  }

  @Override
  protected void executeBindings() {
    synchronized(this) {
      // Only clears the dirty state; no view property is written during a pass.
      this.dirtyFlags = 0;
    }
    // batch finished
  }
  private ReaderDisplaySettingBindingImpl(DataBindingComponent bindingComponent, View root,
      Object[] bindings) {
    // Casts follow the parent constructor's parameter order. For example, btnCurrentChapter takes
    // slot 15 before btnFullBook takes slot 14, and scrollRoot takes slot 0. A slot whose view
    // class differs from its cast throws ClassCastException here.
    super(bindingComponent, root, 0
        , (MaterialButton) bindings[15]
        , (MaterialButton) bindings[14]
        , (MaterialButton) bindings[20]
        , (MaterialButton) bindings[19]
        , (MaterialButton) bindings[18]
        , (MaterialCardView) bindings[21]
        , (ConstraintLayout) bindings[1]
        , (AppCompatImageView) bindings[3]
        , (AppCompatImageView) bindings[26]
        , (LinearLayout) bindings[2]
        , (LinearLayout) bindings[17]
        , (LinearLayout) bindings[13]
        , (LinearLayout) bindings[5]
        , (LinearLayout) bindings[8]
        , (ScrollView) bindings[0]
        , (Switch) bindings[7]
        , (Switch) bindings[10]
        , (AppCompatTextView) bindings[22]
        , (AppCompatTextView) bindings[27]
        , (AppCompatTextView) bindings[25]
        , (AppCompatTextView) bindings[12]
        , (AppCompatTextView) bindings[16]
        , (AppCompatTextView) bindings[11]
        , (AppCompatTextView) bindings[6]
        , (AppCompatTextView) bindings[9]
        , (AppCompatTextView) bindings[4]
        , (MaterialCardView) bindings[23]
        , (MaterialCardView) bindings[24]
        );
    // scrollRoot is the inherited field holding slot 0, already set by super, so it can be used
    // right after that call.
    this.scrollRoot.setTag(null);
    setRootTag(root);
    invalidateAll();
  }
}
