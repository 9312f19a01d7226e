/*
 * Binds a text-to-speech settings screen with no bound values. The constructor maps ten views by
 * id plus the root scroll view, passes the ten to SettingsBinding and schedules a first pass.
 * invalidateAll sets the dirty flag to 1, and executeBindings sets it back to 0 without writing to
 * any view. hasPendingBindings therefore only reports whether that pass has run.
 */
package app.binding3;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.solviria.app.R;

public class TtsParametersBinding extends SettingsBinding {

    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    private static final SparseIntArray sViewsWithIds;
    private final ScrollView scrollView;
    /**
     * All bits are set from construction, so a pass is pending even before invalidateAll runs.
     */
    private long dirtyFlags = -1L;

    public TtsParametersBinding(androidx.databinding.DataBindingComponent bindingComponent, View root) {
        // Eleven slots: the root scroll view at 0, and slots 1 to 10 from the ids in the static
        // block.
        this(bindingComponent, root, androidx.databinding.ViewDataBinding.mapBindings(bindingComponent, root, 11, sIncludes, sViewsWithIds));
    }

    private TtsParametersBinding(androidx.databinding.DataBindingComponent component, View root, Object[] bindings) {
        // Slots are passed out of numeric order to match the superclass parameters. For example,
        // advancedButton (slot 5) comes first, and the two switches (slots 2 and 1) follow
        // basicParameters and capabilityInfo.
        super(component, root, 0, (Button) bindings[5], (LinearLayout) bindings[6], (LinearLayout) bindings[4], (TextView) bindings[3], (SwitchCompat) bindings[2], (TextView) bindings[9], (SwitchCompat) bindings[1], (TextView) bindings[10], (Button) bindings[8], (Button) bindings[7]);
        scrollView = (ScrollView) bindings[0];
        scrollView.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
            dirtyFlags = 1;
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
    public boolean setVariable(int variableId, Object variable)  {
        // Accepts every id and stores nothing, because this binding keeps no variable.
        return true;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            this.dirtyFlags = 0;
        }
    }

    static {
        sIncludes = null;
        // Each id's number is its slot index in the mapBindings array. Adding a view therefore
        // means extending this table, the slot count 11 and the superclass call together.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.forceOfflineTtsSwitch, 1);
        sViewsWithIds.put(R.id.comparisonOfflineTtsSwitch, 2);
        sViewsWithIds.put(R.id.capabilityInfo, 3);
        sViewsWithIds.put(R.id.basicParameters, 4);
        sViewsWithIds.put(R.id.advancedButton, 5);
        sViewsWithIds.put(R.id.advancedParameters, 6);
        sViewsWithIds.put(R.id.saveParameters, 7);
        sViewsWithIds.put(R.id.resetParameters, 8);
        sViewsWithIds.put(R.id.configurationInfo, 9);
        sViewsWithIds.put(R.id.performanceInfo, 10);
    }
}
