/*
 * Binds a gesture settings layout with no variables or expressions. The constructor maps 12 views,
 * some by id and one by tag, passes all of them to GestureSelectionBinding, clears rowTwo's tag,
 * attaches itself to the root and queues a pass. The single invalidate-all bit set then is cleared
 * by executeBindings, which changes no view.
 */
package app.reader.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Switch;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.solviria.app.reader.R;

public class GestureSettingsBinding extends GestureSelectionBinding  {

    private static final ViewDataBinding.IncludedLayouts sIncludes;
    private static final SparseIntArray sViewIds;
    static {
        sIncludes = null;
        sViewIds = new SparseIntArray();
        // Ids fill slots 1 to 11; slot 0 is absent, so mapBindings finds it from its tag.
        sViewIds.put(R.id.ll_back, 1);
        sViewIds.put(R.id.iv_back, 2);
        sViewIds.put(R.id.tv_title, 3);
        sViewIds.put(R.id.ll_gesture_content, 4);
        sViewIds.put(R.id.tv_click_turn, 5);
        sViewIds.put(R.id.tv_click_turn_des, 6);
        sViewIds.put(R.id.switch_click_turn, 7);
        sViewIds.put(R.id.ll_one_hand_mode, 8);
        sViewIds.put(R.id.tv_one_hand_mode, 9);
        sViewIds.put(R.id.tv_one_hand_mode_des, 10);
        sViewIds.put(R.id.str_gesture_one_hand_mode_des, 11);
    }

    public GestureSettingsBinding(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 12, sIncludes, sViewIds));
    }
    private GestureSettingsBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The two Switch arguments come from slot 11 and then slot 7. Since they share a type,
        // swapping them would compile but bind the wrong switch.
        super(bindingComponent, root, 0
            , (AppCompatImageView) bindings[2]
            , (LinearLayout) bindings[1]
            , (LinearLayout) bindings[0]
            , (LinearLayout) bindings[4]
            , (LinearLayout) bindings[8]
            , (Switch) bindings[11]
            , (Switch) bindings[7]
            , (AppCompatTextView) bindings[5]
            , (AppCompatTextView) bindings[6]
            , (AppCompatTextView) bindings[9]
            , (AppCompatTextView) bindings[10]
            , (AppCompatTextView) bindings[3]
        );
        // Clears the tag that mapBindings used to find this view.
        this.rowTwo.setTag(null);

        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Assigns the only bit, 0x1, marking everything dirty before a rebind is
                // requested.
                mDirtyFlags = 0x1L;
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
            // Accepts any id and stores nothing, as executeBindings reads no variable.
            return true;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            // Clearing the bit is the whole pass; hasPendingBindings returns false afterwards.
            mDirtyFlags = 0;
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): invalidate all
    flag mapping end*/
}
