/*
 * Binds the reader settings layout to TtsDisplaySettingsBinding's fields, including
 * customColorPanel, a nested binding for an included custom background color layout. mapBindings
 * fills 21 slots using both the id table and the include table, so slot 2 arrives already bound
 * rather than as a plain view. Every lifecycle call is forwarded to that child: invalidateAll,
 * hasPendingBindings, setLifecycleOwner and executeBindings all reach customColorPanel. One
 * observed local field watches the child for viewModel changes.
 */
package app.reader.databinding;

import android.annotation.SuppressLint;
import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.lifecycle.LifecycleOwner;

import com.solviria.app.reader.BR;

public class ReaderSettingsBinding extends TtsDisplaySettingsBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        // 21 matches the slot count passed to mapBindings.
        sIncludes = new ViewDataBinding.IncludedLayouts(21);
        // The view at slot 1 contains the include, whose binding goes in slot 2 and is inflated
        // from fragment_custom_background_color.
        sIncludes.setIncludes(1
            , new String[] {"fragment_custom_background_color"}
            , new int[] {2}
            , new int[] {com.solviria.app.reader.R.layout.fragment_custom_background_color});
        // Slots 3 to 20 are found by id; slots 0 and 1 are the two tagged ConstraintLayouts, and
        // slot 2 is the include.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(com.solviria.app.reader.R.id.tv_preview_title, 3);
        sViewsWithIds.put(com.solviria.app.reader.R.id.tv_preview_body, 4);
        sViewsWithIds.put(com.solviria.app.reader.R.id.view_native_preview, 5);
        sViewsWithIds.put(com.solviria.app.reader.R.id.tv_title, 6);
        sViewsWithIds.put(com.solviria.app.reader.R.id.iv_close, 7);
        sViewsWithIds.put(com.solviria.app.reader.R.id.scroll_settings, 8);
        sViewsWithIds.put(com.solviria.app.reader.R.id.tv_playback_follow, 9);
        sViewsWithIds.put(com.solviria.app.reader.R.id.switch_playback_follow, 10);
        sViewsWithIds.put(com.solviria.app.reader.R.id.tv_highlight_color, 11);
        sViewsWithIds.put(com.solviria.app.reader.R.id.rv_highlight_colors, 12);
        sViewsWithIds.put(com.solviria.app.reader.R.id.tv_glow_intensity, 13);
        sViewsWithIds.put(com.solviria.app.reader.R.id.seek_glow_intensity, 14);
        sViewsWithIds.put(com.solviria.app.reader.R.id.tv_paragraph_marker, 15);
        sViewsWithIds.put(com.solviria.app.reader.R.id.switch_paragraph_marker, 16);
        sViewsWithIds.put(com.solviria.app.reader.R.id.tv_paragraph_style, 17);
        sViewsWithIds.put(com.solviria.app.reader.R.id.rv_paragraph_styles, 18);
        sViewsWithIds.put(com.solviria.app.reader.R.id.card_save, 19);
        sViewsWithIds.put(com.solviria.app.reader.R.id.tv_save, 20);
    }

    private long mDirtyFlags = -1L;

    @UiThread
    public ReaderSettingsBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 21, sIncludes, sViewsWithIds));
    }
    @SuppressLint("RestrictedApi")
    private ReaderSettingsBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root,
            Object[] bindings) {
        // The 1 reserves one observed local field, index 0, which onFieldChange treats as the
        // included binding; the remaining arguments follow the superclass's parameter order, not
        // slot order.
        super(bindingComponent, root, 1
            , (com.google.android.material.card.MaterialCardView) bindings[19]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[0]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[1]
            , (BaseCustomBackgroundColorBinding) bindings[2]
            , (androidx.appcompat.widget.AppCompatImageView) bindings[7]
            , (androidx.recyclerview.widget.RecyclerView) bindings[12]
            , (androidx.recyclerview.widget.RecyclerView) bindings[18]
            , (androidx.core.widget.NestedScrollView) bindings[8]
            , (com.solviria.app.reader.widget.FontSliderView) bindings[14]
            , (android.widget.Switch) bindings[16]
            , (android.widget.Switch) bindings[10]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[13]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[11]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[15]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[17]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[9]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[4]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[3]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[20]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[6]
            , (com.solviria.reader.nativ.preview.NativeTextPreviewView) bindings[5]
            );
        this.settingsLayout.setTag(null);
        this.sliderLayout.setTag(null);
        // Registers customColorPanel as a child of this binding, so the child's rebind requests go
        // through this one.
        setContainedBinding(this.customColorPanel);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x2 is the bit for a full rebind; 0x1 is kept for viewModel changes reported
                // from the included binding.
                mDirtyFlags = 0x2L;
        }
        // The child keeps its own dirty flags, so it must be invalidated separately.
        customColorPanel.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        // A pending rebind in the child also counts, even when this binding's own flags are clear.
        if (customColorPanel.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        return true;
    }

    @Override
    public void setLifecycleOwner(@Nullable LifecycleOwner lifecycleOwner) {
        super.setLifecycleOwner(lifecycleOwner);
        // Forwards the owner so the included layout observes with the same lifecycle.
        customColorPanel.setLifecycleOwner(lifecycleOwner);
    }


    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Local field 0 is the only observed field; any other id returns false and causes no
        // rebind.
        switch (localFieldId) {
            case 0 :
                return onChangeViewModel((BaseCustomBackgroundColorBinding) object, fieldId);
        }
        return false;
    }
    /**
     * Receives the included binding and sets bit 0x1 only when the changed field is BR.viewModel,
     * then returns true so a rebind is requested; other field ids are ignored.
     */
    private boolean onChangeViewModel(BaseCustomBackgroundColorBinding ViewModel, int fieldId) {
        switch (fieldId) {
            case BR.viewModel: {
                synchronized(this) {
                    mDirtyFlags |= 0x1L;
                }
                return true;
            }
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            mDirtyFlags = 0;
        }
        // Runs the child's pending bindings after this binding's flags are cleared, so both finish
        // in one pass.
        executeBindingsOn(customColorPanel);
    }
}
