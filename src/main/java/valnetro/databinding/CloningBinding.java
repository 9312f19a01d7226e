/*
 * Binds the cloning layout: a root LinearLayout with an animation, a tip text, a card and a text
 * inside the card, plus one VoiceCloningViewModel variable. Construction maps the four ids into
 * slots 1 to 4 and passes them to the base in the base's parameter order. It then clears the root
 * tag, tags the root with this binding and requests a first rebind. executeBindings only resets
 * the dirty flags.
 */
package valnetro.databinding;

import android.view.View;

import com.solviria.feature.valnetro.impl.BR;
import com.solviria.feature.valnetro.impl.R;

public class CloningBinding extends AbstractCloningBinding {

    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;

    private static final android.util.SparseIntArray sViewsWithIds = new android.util.SparseIntArray();

    static {
        sViewsWithIds.put(R.id.animationView, 1);
        sViewsWithIds.put(R.id.cloningTipTv, 2);
        sViewsWithIds.put(R.id.checkLaterCardView, 3);
        sViewsWithIds.put(R.id.checkLaterTv, 4);
    }

    private final android.widget.LinearLayout mboundView0;

    public CloningBinding(androidx.databinding.DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));
    }

    private CloningBinding(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The base order is animation, card, titleText, subtitleText. So titleText gets slot 4
        // (checkLaterTv), subtitleText gets slot 2 (cloningTipTv), and the card is slot 3.
        super(bindingComponent, root, 0
                , (com.airbnb.lottie.LottieAnimationView) bindings[1]
                , (com.google.android.material.card.MaterialCardView) bindings[3]
                , (androidx.appcompat.widget.AppCompatTextView) bindings[4]
                , (androidx.appcompat.widget.AppCompatTextView) bindings[2]
        );
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        setRootTag(root);
        // The mDirtyFlags initializer runs right after super returns and before this call, so the
        // 0x2 set by invalidateAll replaces the all-ones start value rather than being overwritten
        // by it.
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
        // Any other id returns false, which tells the caller this layout has no such variable, and
        // mModel is left as it was.
        if (BR.cloningViewModel == variableId) {
            setCloningModel((com.solviria.feature.valnetro.impl.page.cloneflow.fragment.cloning.VoiceCloningViewModel) variable);
        }
        else {
            variableSet = false;
        }
        return variableSet;
    }

    public void setCloningModel(com.solviria.feature.valnetro.impl.page.cloneflow.fragment.cloning.VoiceCloningViewModel CloningModel) {
        this.mModel = CloningModel;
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
