/*
 * Binds a guide screen of static images, texts and one start button, and wires that button to the
 * guide view model. The only dynamic work is the click listener, attached on a full invalidate.
 * The view model set under variable id 29 is not read during binding; it is looked up when the
 * button is pressed, so replacing it takes effect on the next tap without rebinding.
 */
package app.binding3;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;

import com.google.android.material.button.MaterialButton;
import com.solviria.app.page.guide.GuideViewModel;

import app.binding.click.IndexedClickListener;
import app.ui.binding.ViewBindings;

public class GuideFragmentBinding extends GuideBinding implements IndexedClickListener.ClickCallback {

    @Nullable
    private static final IncludedLayouts sIncludes = null;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        // The views listed here carry no binding expressions and are located by id into slots 2 to
        // 10; slot 0 is the root container and slot 1 holds the primary button, which is not
        // listed here.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(com.solviria.app.R.id.guideTopBgIv, 2);
        sViewsWithIds.put(com.solviria.app.R.id.yourAllInOneReadingHubTv, 3);
        sViewsWithIds.put(com.solviria.app.R.id.knowledgeWithinReachReadOrListenTv, 4);
        sViewsWithIds.put(com.solviria.app.R.id.multiFormatSupportLayout, 5);
        sViewsWithIds.put(com.solviria.app.R.id.multiFormatSupportIv, 6);
        sViewsWithIds.put(com.solviria.app.R.id.multiFormatSupportTv, 7);
        sViewsWithIds.put(com.solviria.app.R.id.smartAudiobooksIv, 8);
        sViewsWithIds.put(com.solviria.app.R.id.smartAudiobooksTv, 9);
        sViewsWithIds.put(com.solviria.app.R.id.startReadingBtnLayout, 10);
    }
    // views
    @NonNull
    private final LinearLayout container;
    @NonNull
    private final View.OnClickListener clickListener;

    public GuideFragmentBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 11, sIncludes, sViewsWithIds));
    }
    private GuideFragmentBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (AppCompatImageView) bindings[2]
            , (TextView) bindings[4]
            , (AppCompatImageView) bindings[6]
            , (ConstraintLayout) bindings[5]
            , (AppCompatTextView) bindings[7]
            , (AppCompatImageView) bindings[8]
            , (AppCompatTextView) bindings[9]
            , (MaterialButton) bindings[1]
            , (FrameLayout) bindings[10]
            , (AppCompatTextView) bindings[3]
            );
        this.container = (LinearLayout) bindings[0];
        this.container.setTag(null);
        this.primaryButton.setTag(null);
        setRootTag(root);
        // listeners
        clickListener = new IndexedClickListener(this, 1);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
            // Bit 0x2 means full invalidate and bit 0x1 a new view model.
            mDirtyFlags = 0x2L;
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
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        if (29 == variableId) {
            setViewModel((GuideViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setViewModel(@Nullable GuideViewModel ViewModel) {
        this.viewModel = ViewModel;
        synchronized(this) {
            // This bit gates nothing in executeBindings, so a new model only causes an empty pass;
            // the click handler reads the field directly.
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(29);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // The listener is attached only on invalidate because it does not depend on the model's
        // value; for example, flags 0x1 after setViewModel leave the button untouched.
        if ((dirtyFlags & 0x2L) != 0) {
            ViewBindings.setClickListener(this.primaryButton, this.clickListener);
        }
    }
    // Listener Stub Implementations
    @Override
    public final void onItemClick(int sourceId, View callbackArg_0) {
        // localize variables for thread safety
        GuideViewModel viewModel = this.viewModel;
        // A tap before any view model is set does nothing.
        if (viewModel != null) {
            viewModel.onClickStartReading();
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
