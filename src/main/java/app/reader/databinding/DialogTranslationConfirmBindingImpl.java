/*
 * Binds the translation-confirm dialog layout, which has no variables. mapBindings fills 10 slots:
 * slot 0 is the root LinearLayout and slots 1 to 9 are the ids in VIEW_IDS. The private
 * constructor casts them for DialogTranslationConfirmBinding. The root isn't passed up, so it is
 * kept in a field of this class.
 */
package app.reader.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.solviria.app.reader.R;

public class DialogTranslationConfirmBindingImpl extends DialogTranslationConfirmBinding {
    private static final SparseIntArray VIEW_IDS = new SparseIntArray();
    private long mDirtyFlags = -1;
    private final LinearLayout rootLayout;

    static {
        VIEW_IDS.put(R.id.sourceLanguageCard, 1);
        VIEW_IDS.put(R.id.sourceLanguageValue, 2);
        VIEW_IDS.put(R.id.targetLanguageCard, 3);
        VIEW_IDS.put(R.id.targetLanguageValue, 4);
        VIEW_IDS.put(R.id.displayModeRow, 5);
        VIEW_IDS.put(R.id.displayModeValue, 6);
        VIEW_IDS.put(R.id.rememberOption, 7);
        VIEW_IDS.put(R.id.cancelButton, 8);
        VIEW_IDS.put(R.id.startButton, 9);
    }

    public DialogTranslationConfirmBindingImpl(DataBindingComponent bindingComponent, View root) {
        // 10 is the slot count: the root plus nine ids, one past the largest index, 9.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 10, null, VIEW_IDS));
    }

    private DialogTranslationConfirmBindingImpl(DataBindingComponent bindingComponent, View root, Object[] objs) {
        // Arguments follow the superclass's parameter order, not slot order: slot 8 (cancelButton)
        // comes first and slot 4 (targetLanguageValue) last, so a layout change must update both
        // VIEW_IDS and these casts.
        super(bindingComponent, root, 0, (AppCompatTextView) objs[8], (LinearLayout) objs[5],
                (AppCompatTextView) objs[6], (AppCompatCheckBox) objs[7], (LinearLayout) objs[1],
                (AppCompatTextView) objs[2], (AppCompatTextView) objs[9], (LinearLayout) objs[3],
                (AppCompatTextView) objs[4]);
        rootLayout = (LinearLayout) objs[0];
        rootLayout.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            mDirtyFlags = 1;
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
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // Any variable id is reported as accepted, though nothing is stored.
        return true;
    }

    @Override
    protected void executeBindings() {
        // Only clears the pending flag; there are no expressions to evaluate.
        synchronized (this) {
            mDirtyFlags = 0;
        }
    }
}
