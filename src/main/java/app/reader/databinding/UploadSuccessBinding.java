/*
 * Binds the upload success layout, a LinearLayout root holding one image view and one text view,
 * and passes those two views to the IconTextBinding constructor. There are no variables or
 * observables, so the single dirty bit only marks the first, empty binding pass.
 */
package app.reader.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.solviria.app.reader.R;

/**
 * 上传成功状态布局的 Binding。
 */
public class UploadSuccessBinding extends IconTextBinding {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    static {
        // uploadSuccessIv takes slot 1 and uploadSuccessTv slot 2; slot 0 is the root.
        sViewsWithIds.put(R.id.uploadSuccessIv, 1);
        sViewsWithIds.put(R.id.uploadSuccessTv, 2);
    }
    private final LinearLayout rootLayout;
    /**
     * All bits set until the constructor's invalidateAll sets it to 0x1.
     */
    private long mDirtyFlags = -1L;

    public UploadSuccessBinding(DataBindingComponent bindingComponent,
            View root) {
        // 3 slots: two ids plus the root.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds));
    }

    private UploadSuccessBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The casts use full package names but are the same types as the imported
        // AppCompatImageView and AppCompatTextView.
        super(bindingComponent, root, 0, (androidx.appcompat.widget.AppCompatImageView) bindings[1], (androidx.appcompat.widget.AppCompatTextView) bindings[2]);
        rootLayout = (LinearLayout) bindings[0];
        // Clears the root tag that mapBindings used while mapping.
        rootLayout.setTag(null);
        // Makes this binding retrievable from the root view.
        setRootTag(root);
        // Schedules the first binding pass; hasPendingBindings stays true until it runs.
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
        // Nothing is observed, so this returns false for every field.
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // Ignores the variable and returns true for any id.
        return true;
    }

    @Override
    protected void executeBindings() {
        synchronized (this) {
            // Only clears the flag; the image and text are left as the layout set them.
            mDirtyFlags = 0;
        }
    }
}
