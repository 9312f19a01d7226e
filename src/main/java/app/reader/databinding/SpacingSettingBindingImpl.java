/*
 * Wires the spacing settings layout, which declares no variables, to the twenty-two fields of
 * SpacingSettingBinding. mapBindings walks the tree into a twenty-two-slot array using the id
 * table, and the private constructor casts each slot in the parent's order with the root
 * LinearLayout at slot 0. Each rebind only clears the single dirty flag, so seek bar and text
 * values are never set from here.
 */
package app.reader.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solviria.app.reader.R;

public class SpacingSettingBindingImpl extends SpacingSettingBinding  {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        // Slots follow the id table, and each row takes three slots in turn: label, value, then
        // seek bar. For example, line spacing takes slots 5 to 7 and margin takes 19 to 21. The 21
        // ids plus the root give the 22 passed to mapBindings.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.ll_back, 1);
        sViewsWithIds.put(R.id.iv_back, 2);
        sViewsWithIds.put(R.id.tv_title, 3);
        sViewsWithIds.put(R.id.iv_reset, 4);
        sViewsWithIds.put(R.id.tv_line_spacing_label, 5);
        sViewsWithIds.put(R.id.tv_line_spacing_value, 6);
        sViewsWithIds.put(R.id.sb_line_spacing, 7);
        sViewsWithIds.put(R.id.tv_paragraph_spacing_label, 8);
        sViewsWithIds.put(R.id.tv_paragraph_spacing_value, 9);
        sViewsWithIds.put(R.id.sb_paragraph_spacing, 10);
        sViewsWithIds.put(R.id.ll_letter, 11);
        sViewsWithIds.put(R.id.tv_character_spacing_label, 12);
        sViewsWithIds.put(R.id.tv_character_spacing_value, 13);
        sViewsWithIds.put(R.id.sb_character_spacing, 14);
        sViewsWithIds.put(R.id.ll_word, 15);
        sViewsWithIds.put(R.id.tv_word_spacing_label, 16);
        sViewsWithIds.put(R.id.tv_word_spacing_value, 17);
        sViewsWithIds.put(R.id.sb_word_spacing, 18);
        sViewsWithIds.put(R.id.tv_margin_label, 19);
        sViewsWithIds.put(R.id.tv_margin_value, 20);
        sViewsWithIds.put(R.id.sb_margin, 21);
    }

    public SpacingSettingBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, androidx.databinding.ViewDataBinding.mapBindings(bindingComponent, root, 22, sIncludes, sViewsWithIds));
    }
    private SpacingSettingBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Positions match the parent's parameter list, not the slot order: sbCharacterSpacing is
        // slot 14 but comes before sbLineSpacing at 7. If a slot number in the table above changes
        // without the matching index here, a different view is cast, or a ClassCastException is
        // thrown if its class differs.
        super(bindingComponent, root, 0
            , (androidx.appcompat.widget.AppCompatImageView) bindings[2]
            , (androidx.appcompat.widget.AppCompatImageView) bindings[4]
            , (android.widget.LinearLayout) bindings[1]
            , (android.widget.LinearLayout) bindings[0]
            , (android.widget.LinearLayout) bindings[11]
            , (android.widget.LinearLayout) bindings[15]
            , (androidx.appcompat.widget.AppCompatSeekBar) bindings[14]
            , (androidx.appcompat.widget.AppCompatSeekBar) bindings[7]
            , (androidx.appcompat.widget.AppCompatSeekBar) bindings[21]
            , (androidx.appcompat.widget.AppCompatSeekBar) bindings[10]
            , (androidx.appcompat.widget.AppCompatSeekBar) bindings[18]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[12]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[13]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[5]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[6]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[19]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[20]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[8]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[9]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[3]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[16]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[17]
            );
        // The root is the public llRoot field, so its tag is cleared through that field before
        // setRootTag stores this binding on it.
        this.llRoot.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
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
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // The constructor passes 0 local fields, so there is never an observed field to report.
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
            return variableSet;
    }

    @Override
    protected void executeBindings() {
        // Nothing is bound, so the pass just marks the binding clean.
        synchronized(this) {
            mDirtyFlags = 0;
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): null
        flag mapping end*/
}
