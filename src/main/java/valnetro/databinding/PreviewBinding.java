/*
 * Binds the media preview layout, plus one MediaFilePreviewViewModel. Under a root LinearLayout it
 * holds a file-name text, a play/pause frame with its icon, a waveform seek bar and a next-step
 * button. Construction maps five ids into slots 1 to 5 and reorders them to match the base
 * constructor. It then clears the root tag, tags the root with this binding and marks it dirty
 * with 0x2. setVariable routes BR.previewViewModel to setPreviewItem.
 */
package valnetro.databinding;

import android.view.View;

import com.solviria.feature.valnetro.impl.BR;
import com.solviria.feature.valnetro.impl.R;

public class PreviewBinding extends AbstractPreviewBinding {

    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;

    private static final android.util.SparseIntArray sViewsWithIds = new android.util.SparseIntArray();

    static {
        sViewsWithIds.put(R.id.fileNameTv, 1);
        sViewsWithIds.put(R.id.playPauseLayout, 2);
        sViewsWithIds.put(R.id.playPauseIv, 3);
        sViewsWithIds.put(R.id.waveformSeekBar, 4);
        sViewsWithIds.put(R.id.nextStepBtn, 5);
    }

    private final android.widget.LinearLayout mboundView0;

    public PreviewBinding(androidx.databinding.DataBindingComponent bindingComponent, View root) {
        // Six slots: the root plus five ids; the count must stay above the highest slot number in
        // sViewsWithIds.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 6, sIncludes, sViewsWithIds));
    }

    private PreviewBinding(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Slots go in as 1, 5, 3, 2, 4 to fill titleText, button, iconImage, frame and waveform.
        // Passing a slot of the wrong type fails its cast at construction.
        super(bindingComponent, root, 0
                , (androidx.appcompat.widget.AppCompatTextView) bindings[1]
                , (com.google.android.material.button.MaterialButton) bindings[5]
                , (androidx.appcompat.widget.AppCompatImageView) bindings[3]
                , (android.widget.FrameLayout) bindings[2]
                , (com.masoudss.lib.WaveformSeekBar) bindings[4]
        );
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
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
            return mDirtyFlags != 0;
        }
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        boolean variableSet = true;
        if (BR.previewViewModel == variableId) {
            setPreviewItem((com.solviria.feature.valnetro.impl.page.cloneflow.fragment.preview.mediafile.MediaFilePreviewViewModel) variable);
        }
        else {
            variableSet = false;
        }
        return variableSet;
    }

    /**
     * Assigns mModel only; no dirty bit is set, so this call does not rebind the views.
     */
    public void setPreviewItem(com.solviria.feature.valnetro.impl.page.cloneflow.fragment.preview.mediafile.MediaFilePreviewViewModel PreviewItem) {
        this.mModel = PreviewItem;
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
