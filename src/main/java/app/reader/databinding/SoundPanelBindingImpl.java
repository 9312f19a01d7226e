/*
 * Concrete binding for a sound panel with internal and external tabs, each tab with its own panel.
 * The ids cover a cancel frame, a back row, a sound list, volume icon and seek bar, and a switch.
 * The twelve mapped ids plus the root make thirteen slots, which mapBindings fills and the private
 * constructor passes by position to the ReaderMoreSettingsBinding constructor. Because there are
 * no variables, the dirty-flag cycle runs without changing any view.
 */
package app.reader.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Switch;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.solviria.app.core.uicommon.widget.MidThicknessTextView;
import com.solviria.app.reader.R;

/**
 * SoundPanelBindingImpl - 声音面板绑定
 */
public class SoundPanelBindingImpl extends ReaderMoreSettingsBinding {

    private static final ViewDataBinding.IncludedLayouts sIncludes;
    private static final SparseIntArray sViewsWithIds;

    static {
        sIncludes = null;
        sViewsWithIds = new SparseIntArray();
        // Slot numbers are read back by the private constructor. The root takes slot 0 and is not
        // listed.
        sViewsWithIds.put(R.id.flyt_cancel, 1);
        sViewsWithIds.put(R.id.ll_back, 2);
        sViewsWithIds.put(R.id.iv_back, 3);
        sViewsWithIds.put(R.id.internalTab, 4);
        sViewsWithIds.put(R.id.externalTab, 5);
        sViewsWithIds.put(R.id.internalPanel, 6);
        sViewsWithIds.put(R.id.soundList, 7);
        sViewsWithIds.put(R.id.volumePanel, 8);
        sViewsWithIds.put(R.id.volumeIcon, 9);
        sViewsWithIds.put(R.id.volumeSeekBar, 10);
        sViewsWithIds.put(R.id.externalPanel, 11);
        sViewsWithIds.put(R.id.externalSwitch, 12);
    }

    /**
     * -1 sets every bit, so the binding reports pending work until the first pass.
     */
    private long mDirtyFlags = -1L;

    public SoundPanelBindingImpl(DataBindingComponent bindingComponent, View root) {
        // 13 is the root slot plus the twelve ids above.
        this(bindingComponent, root,
                mapBindings(bindingComponent, root, 13, sIncludes, sViewsWithIds));
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Set under the same lock that hasPendingBindings and executeBindings use.
            mDirtyFlags = 1L;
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
        // Returns true for every id, though nothing is stored.
        return true;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observables are registered, since the field count is 0, so this always returns false.
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized (this) {
            // Only clears the flag, because there is nothing to bind.
            mDirtyFlags = 0;
        }
    }

    private SoundPanelBindingImpl(DataBindingComponent bindingComponent,
                                   View root, Object[] bindings) {
        // The order follows the superclass parameters, not slot order. It starts with the root in
        // slot 0, then slots 11, 12, 5, 1, 6, 4 and so on. Five slots are LinearLayout and both
        // tabs are MidThicknessTextView, so a misplaced index still compiles but binds the wrong
        // view.
        super(bindingComponent, root, 0,
                (LinearLayout) bindings[0], (LinearLayout) bindings[11],
                (Switch) bindings[12], (MidThicknessTextView) bindings[5],
                (FrameLayout) bindings[1], (LinearLayout) bindings[6],
                (MidThicknessTextView) bindings[4], (AppCompatImageView) bindings[3],
                (LinearLayout) bindings[2], (RecyclerView) bindings[7],
                (AppCompatImageView) bindings[9], (LinearLayout) bindings[8],
                (AppCompatSeekBar) bindings[10]
        );
        // Clears the tag on the inherited linearTop view before setRootTag stores this binding on
        // the root.
        this.linearTop.setTag(null);

        setRootTag(root);
        // Marks all flags dirty and schedules the first binding pass.
        invalidateAll();
    }
}
