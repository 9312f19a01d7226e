/*
 * Maps the views of fragment_voice_sample_preview into six slots, hands slots 1 to 5 to
 * VoiceSamplePreviewBinding and keeps slot 0 for itself. The dirty flags, guarded by the binding's
 * lock, are the only state. invalidateAll raises them and requests a rebind, hasPendingBindings
 * reports them, and executeBindings just zeroes them.
 */
package valnetro.databinding;

import android.view.View;

import com.solviria.feature.valnetro.impl.BR;
import com.solviria.feature.valnetro.impl.R;
import com.solviria.feature.valnetro.impl.page.cloneflow.fragment.preview.voicesample.VoiceSamplePreviewViewModel;

/**
 * Binding of fragment_voice_sample_preview, as DataBinderMapperImpl creates it: the root
 * ConstraintLayout in slot 0 and the five id views in slots 1 to 5. The view model variable is
 * stored for the fragment; no layout expression reads it.
 */
public class FragmentVoiceSamplePreviewBinding extends VoiceSamplePreviewBinding {

    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;

    /**
     * Values are indexes into the array that mapBindings returns, and the private constructor
     * casts slots 1 to 5 by these same numbers.
     */
    private static final android.util.SparseIntArray sViewsWithIds = new android.util.SparseIntArray();

    static {
        sViewsWithIds.put(R.id.playPauseLayout, 1);
        sViewsWithIds.put(R.id.playPauseIv, 2);
        sViewsWithIds.put(R.id.waveformSeekBar, 3);
        sViewsWithIds.put(R.id.reRecordingBtn, 4);
        sViewsWithIds.put(R.id.nextStepBtn, 5);
    }

    private final androidx.constraintlayout.widget.ConstraintLayout mboundView0;

    public FragmentVoiceSamplePreviewBinding(androidx.databinding.DataBindingComponent bindingComponent, View root) {
        // Six slots: index 0 for the root ConstraintLayout plus the five ids numbered above.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 6, sIncludes, sViewsWithIds));
    }

    private FragmentVoiceSamplePreviewBinding(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 0 registers no observable fields, so onFieldChange never has a field to react to.
        super(bindingComponent, root, 0
                , (android.widget.FrameLayout) bindings[1]
                , (androidx.appcompat.widget.AppCompatImageView) bindings[2]
                , (com.masoudss.lib.WaveformSeekBar) bindings[3]
                , (com.google.android.material.button.MaterialButton) bindings[4]
                , (com.google.android.material.button.MaterialButton) bindings[5]
        );
        this.mboundView0 = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        // Clears the layout tag that mapBindings matched on the root; setRootTag then stores this
        // binding on root so it can be looked up from the view.
        this.mboundView0.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // True after construction or any invalidateAll until the next executeBindings pass,
            // since invalidateAll sets 0x2 and only executeBindings clears it.
            return mDirtyFlags != 0;
        }
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        boolean variableSet = true;
        // Either variable id reaches the same setter; any other id returns false so the caller
        // knows the variable was not taken.
        if (BR.viewModel == variableId || BR.voiceSampleViewModel == variableId) {
            setViewModel((VoiceSamplePreviewViewModel) variable);
        }
        else {
            variableSet = false;
        }
        return variableSet;
    }

    public void setViewModel(VoiceSamplePreviewViewModel ViewModel) {
        this.mViewModel = ViewModel;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            mDirtyFlags = 0;
        }
    }

    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
