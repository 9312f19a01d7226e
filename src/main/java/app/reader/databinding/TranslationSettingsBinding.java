/*
 * Binds a layout of two rows, each a LinearLayout with a value text view, and passes them to the
 * DualLayoutBinding constructor. sViewsWithIds gives the rows slots 1 and 3 and their values slots
 * 2 and 4, with the root LinearLayout at slot 0. Nothing is bound at runtime: the dirty flag is
 * set once and cleared by the first executeBindings.
 */
package app.reader.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.solviria.app.reader.R;

/**
 * 翻译设置行组合布局的 Binding。
 */
public class TranslationSettingsBinding extends DualLayoutBinding {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    static {
        // Each row is followed by its value, so row and value take neighbouring slots: display 1
        // and 2, language 3 and 4.
        sViewsWithIds.put(R.id.translationDisplayRow, 1);
        sViewsWithIds.put(R.id.translationDisplayValue, 2);
        sViewsWithIds.put(R.id.targetLanguageRow, 3);
        sViewsWithIds.put(R.id.targetLanguageValue, 4);
    }
    private final LinearLayout rootLayout;
    /**
     * All bits set until invalidateAll in the constructor sets it to 0x1.
     */
    private long mDirtyFlags = -1L;

    public TranslationSettingsBinding(DataBindingComponent bindingComponent,
            View root) {
        // 5 slots: four ids plus the root.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));
    }

    private TranslationSettingsBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Passed as slots 3, 4, 1, 2, so the target language pair comes before the translation
        // display pair; any edit must keep this order, because both pairs have the same types and
        // a swap would still compile.
        super(bindingComponent, root, 0, (LinearLayout) bindings[3], (androidx.appcompat.widget.AppCompatTextView) bindings[4], (LinearLayout) bindings[1], (androidx.appcompat.widget.AppCompatTextView) bindings[2]);
        rootLayout = (LinearLayout) bindings[0];
        // Removes the tag that mapBindings read from the root.
        rootLayout.setTag(null);
        // Lets DataBindingUtil.getBinding return this binding from the root view.
        setRootTag(root);
        // Marks a first binding pass as pending and schedules it.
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
            return mDirtyFlags != 0;
        }
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Nothing is observed, so no change triggers a rebind.
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // There are no variables; the value is ignored and true is returned for any id.
        return true;
    }

    @Override
    protected void executeBindings() {
        synchronized (this) {
            // Only resets the pending flag; neither row is updated.
            mDirtyFlags = 0;
        }
    }
}
