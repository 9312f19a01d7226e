/*
 * Binds the save-voice layout, with one SaveCloneVoiceViewModel variable. Under a root
 * LinearLayout it holds a label, a name field, an avatar list, a prompt text, a second list and a
 * save button. The constructor maps six ids into slots 1 to 6 and passes them in the base's order.
 * It then clears the root's tag, tags the root with this binding and schedules a first rebind.
 * setVariable accepts only BR.saveViewModel, and executeBindings only clears the flags.
 */
package valnetro.databinding;

import android.view.View;

import com.solviria.feature.valnetro.impl.BR;
import com.solviria.feature.valnetro.impl.R;

public class SaveVoiceBinding extends AbstractSaveVoiceBinding {

    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;

    private static final android.util.SparseIntArray sViewsWithIds = new android.util.SparseIntArray();

    static {
        sViewsWithIds.put(R.id.myVoiceLabelTv, 1);
        sViewsWithIds.put(R.id.myVoiceEt, 2);
        sViewsWithIds.put(R.id.voiceAvatarRecyclerView, 3);
        sViewsWithIds.put(R.id.choosePreferredVoiceTv, 4);
        sViewsWithIds.put(R.id.bririVoRecyclerView, 5);
        sViewsWithIds.put(R.id.saveVoiceBtn, 6);
    }

    private final android.widget.LinearLayout mboundView0;

    public SaveVoiceBinding(androidx.databinding.DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 7, sIncludes, sViewsWithIds));
    }

    private SaveVoiceBinding(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // titleText is slot 4 (choosePreferredVoiceTv) and subtitleText is slot 1
        // (myVoiceLabelTv). avatarList is slot 3 and demoList is slot 5; both are RecyclerViews,
        // so the casts would not catch a swap.
        super(bindingComponent, root, 0
                , (androidx.appcompat.widget.AppCompatTextView) bindings[4]
                , (androidx.appcompat.widget.AppCompatEditText) bindings[2]
                , (androidx.appcompat.widget.AppCompatTextView) bindings[1]
                , (com.google.android.material.button.MaterialButton) bindings[6]
                , (androidx.recyclerview.widget.RecyclerView) bindings[3]
                , (androidx.recyclerview.widget.RecyclerView) bindings[5]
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
        // A value of another type throws ClassCastException here; an unknown id returns false and
        // leaves mModel as it was.
        if (BR.saveViewModel == variableId) {
            setSaveModel((com.solviria.feature.valnetro.impl.page.cloneflow.fragment.savevoice.SaveCloneVoiceViewModel) variable);
        }
        else {
            variableSet = false;
        }
        return variableSet;
    }

    public void setSaveModel(com.solviria.feature.valnetro.impl.page.cloneflow.fragment.savevoice.SaveCloneVoiceViewModel SaveModel) {
        this.mModel = SaveModel;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            // Resetting to 0 makes hasPendingBindings false until invalidateAll runs again.
            mDirtyFlags = 0;
        }
    }

    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
