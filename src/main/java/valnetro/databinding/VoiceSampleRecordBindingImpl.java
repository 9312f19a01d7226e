/*
 * Generated binding implementation for the recording screen, whose layout binds no expressions.
 * The constructor maps four slots, passes the record button, sample text container and waveform
 * seek bar to the base class, keeps the root linear layout and requests a first bind. The layout
 * variable is named voiceSampleViewModel, but it is stored in the viewModel field. executeBindings
 * only clears the dirty flags.
 */
package valnetro.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.solviria.feature.valnetro.impl.BR;
import com.solviria.feature.valnetro.impl.R;

public class VoiceSampleRecordBindingImpl extends VoiceSampleRecordBinding {

  @Nullable
  private static final ViewDataBinding.IncludedLayouts sIncludes;

  @Nullable
  private static final SparseIntArray sViewsWithIds;

  static {
    sIncludes = null;
    sViewsWithIds = new SparseIntArray();
    // Ids map to slots 1 to 3; slot 0 is the root view.
    sViewsWithIds.put(R.id.sampleTextContainer, 1);
    sViewsWithIds.put(R.id.waveformSeekBar, 2);
    sViewsWithIds.put(R.id.recordBtn, 3);
  }
  // views
  @NonNull
  private final LinearLayout rootLayout;

  public VoiceSampleRecordBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
    // Four slots: the root and the three ids above.
    this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds));
  }
  private VoiceSampleRecordBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    super(bindingComponent, root, 0
        , (com.solviria.feature.valnetro.impl.widget.RecordButton) bindings[3]
        , (android.widget.LinearLayout) bindings[1]
        , (com.masoudss.lib.WaveformSeekBar) bindings[2]
        );
    this.rootLayout = (android.widget.LinearLayout) bindings[0];
    this.rootLayout.setTag(null);
    setRootTag(root);
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
        // Marks a full rebind, so hasPendingBindings reports true until executeBindings clears it.
        dirtyFlags = 0x2L;
    }
    requestRebind();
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

  @Override
  public boolean setVariable(int variableId, @Nullable Object variable)  {
    boolean variableSet = true;
    // Only BR.voiceSampleViewModel is accepted; every other id returns false and leaves the field
    // unchanged.
    if (BR.voiceSampleViewModel == variableId) {
      setViewModel((com.solviria.feature.valnetro.impl.page.cloneflow.fragment.record.VoiceSampleRecordViewModel) variable);
    }
    else {
      variableSet = false;
    }
    return variableSet;
  }

  public void setViewModel(@Nullable com.solviria.feature.valnetro.impl.page.cloneflow.fragment.record.VoiceSampleRecordViewModel ViewModel) {
    // Only stores the reference; nothing is marked dirty and no view reads it.
    this.viewModel = ViewModel;
  }

  @Override
  protected boolean onFieldChange(int localFieldId, @Nullable Object object, int fieldId) {
    // No observable fields are bound, so this always returns false.
    switch (localFieldId) {
    }
    return false;
  }

  @Override
  protected void executeBindings() {
    synchronized(this) {
        this.dirtyFlags = 0;
    }
  }
  // dirty flag
  private  long dirtyFlags = 0xffffffffffffffffL;
}
