/*
 * Concrete binding for the parsing-state layout. One pass over the inflated tree resolves twelve
 * views and hands them to LottieListBinding: progress, retry and loading-detail content, a Lottie
 * animation, a progress bar, texts, a retry button and a RecyclerView. It then tags the root with
 * itself. The layout binds no variables and observes no fields, so the rebind cycle only sets and
 * clears one dirty bit.
 */
package app.reader.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.solviria.app.reader.R;

public class ParsingStateBinding extends LottieListBinding {

    private static final ViewDataBinding.IncludedLayouts includes;
    private static final SparseIntArray viewsWithIds;
    static {
        includes = null;
        viewsWithIds = new SparseIntArray();
        // IDs take slots 1 to 12 in registration order; slot 0 is the root ConstraintLayout.
        viewsWithIds.put(R.id.parseProgressContent, 1);
        viewsWithIds.put(R.id.parsingContent, 2);
        viewsWithIds.put(R.id.animationView, 3);
        viewsWithIds.put(R.id.tvParseTitle, 4);
        viewsWithIds.put(R.id.tvParseDesc, 5);
        viewsWithIds.put(R.id.pbParseProgress, 6);
        viewsWithIds.put(R.id.tvParseProgress, 7);
        viewsWithIds.put(R.id.retryRequiredContent, 8);
        viewsWithIds.put(R.id.tvRetryRequiredDesc, 9);
        viewsWithIds.put(R.id.btnRetry, 10);
        viewsWithIds.put(R.id.loadingDetailContent, 11);
        viewsWithIds.put(R.id.rvConfigContent, 12);
    }
    private final androidx.constraintlayout.widget.ConstraintLayout mboundView0;

    public ParsingStateBinding(DataBindingComponent bindingComponent, View root) {
        // Thirteen slots: the root plus twelve IDs.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 13, includes, viewsWithIds));
    }
    private ParsingStateBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // LottieListBinding's constructor fixes the argument order, so any change to its
        // parameters must be mirrored here. A cast fails at runtime if a slot holds another view
        // type, for example if rvConfigContent in slot 12 is not a RecyclerView.
        super(bindingComponent, root, 0
            , (com.airbnb.lottie.LottieAnimationView) bindings[3]
            , (com.google.android.material.button.MaterialButton) bindings[10]
            , (android.widget.LinearLayout) bindings[11]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[1]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[2]
            , (androidx.core.widget.ContentLoadingProgressBar) bindings[6]
            , (android.widget.LinearLayout) bindings[8]
            , (androidx.recyclerview.widget.RecyclerView) bindings[12]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[5]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[7]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[4]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[9]
            );
        this.mboundView0 = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        // Drops the root's lookup tag so setRootTag can record this binding on it.
        this.mboundView0.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Marks the single dirty bit and asks the framework to schedule a rebind.
                dirtyFlags = 0x1L;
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
        // Returns false once executeBindings has cleared the flag.
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable)  {
        return true;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }


    @Override
    protected void executeBindings() {
        synchronized(this) {
            // No view values are set; the bind consists only of clearing the flag.
            this.dirtyFlags = 0;
        }
    }
    private  long dirtyFlags = 0xffffffffffffffffL;
}
