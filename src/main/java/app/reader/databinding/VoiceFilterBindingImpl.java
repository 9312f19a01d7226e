/*
 * Concrete voice filter binding built from an inflated view tree. The public constructor has
 * mapBindings fill a 21-slot array, with the ConstraintLayout root at slot 0 and twenty id-mapped
 * views at slots 1 to 20. The private constructor casts each slot and passes them to
 * VoiceFilterBinding in parameter order. It then clears the root's tag, registers itself on the
 * root and requests a first bind. With no variables or observed fields, binding only sets and
 * clears a one-bit dirty flag.
 */
package app.reader.databinding;

import android.view.View;

public class VoiceFilterBindingImpl extends VoiceFilterBinding {

    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final android.util.SparseIntArray sViewsWithIds = new android.util.SparseIntArray();
    static {
        // Slots run from 1 to 20, and slot 0 stays free for the root. Adding a view needs a new
        // slot here, a larger array size in mapBindings and a matching cast below.
        sViewsWithIds.put(com.solviria.app.reader.R.id.iv_close, 1);
        sViewsWithIds.put(com.solviria.app.reader.R.id.tab_scroll_view, 2);
        sViewsWithIds.put(com.solviria.app.reader.R.id.btn_pro, 3);
        sViewsWithIds.put(com.solviria.app.reader.R.id.tab_recent, 4);
        sViewsWithIds.put(com.solviria.app.reader.R.id.tab_favorite, 5);
        sViewsWithIds.put(com.solviria.app.reader.R.id.tab_clone, 6);
        sViewsWithIds.put(com.solviria.app.reader.R.id.tab_multi_role, 7);
        sViewsWithIds.put(com.solviria.app.reader.R.id.offline_tab_container, 8);
        sViewsWithIds.put(com.solviria.app.reader.R.id.btn_basic, 9);
        sViewsWithIds.put(com.solviria.app.reader.R.id.offline_tab_red_dot, 10);
        sViewsWithIds.put(com.solviria.app.reader.R.id.filter_scroll_view, 11);
        sViewsWithIds.put(com.solviria.app.reader.R.id.btn_language, 12);
        sViewsWithIds.put(com.solviria.app.reader.R.id.more_filters, 13);
        sViewsWithIds.put(com.solviria.app.reader.R.id.tv_gender_filter, 14);
        sViewsWithIds.put(com.solviria.app.reader.R.id.tv_texture_filter, 15);
        sViewsWithIds.put(com.solviria.app.reader.R.id.tv_scene_filter, 16);
        sViewsWithIds.put(com.solviria.app.reader.R.id.btn_install_voice, 17);
        sViewsWithIds.put(com.solviria.app.reader.R.id.recycler_voices, 18);
        sViewsWithIds.put(com.solviria.app.reader.R.id.tv_voice_empty, 19);
        sViewsWithIds.put(com.solviria.app.reader.R.id.gap, 20);
    }

    public VoiceFilterBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root) {
        // 21 is the root slot plus the twenty mapped ids; it must be at least one more than the
        // highest slot, 20.
        this(bindingComponent, root, androidx.databinding.ViewDataBinding.mapBindings(bindingComponent, root, 21, sIncludes, sViewsWithIds));
    }
    private VoiceFilterBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // btn_basic maps to slot 9, so bindings[9] is cast to AppCompatTextView and passed first,
        // as btnBasic. btn_install_voice maps to 17 and is cast to Button for btnInstallVoice. A
        // cast that does not match the view's real class throws ClassCastException during
        // construction.
        super(bindingComponent, root, 0
            , (androidx.appcompat.widget.AppCompatTextView) bindings[9]
            , (android.widget.Button) bindings[17]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[12]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[3]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[0]
            , (android.widget.HorizontalScrollView) bindings[11]
            , (android.view.View) bindings[20]
            , (android.widget.FrameLayout) bindings[1]
            , (android.widget.LinearLayout) bindings[13]
            , (android.widget.FrameLayout) bindings[8]
            , (com.solviria.mid.commonbiz.reddot.RedDotView) bindings[10]
            , (androidx.recyclerview.widget.RecyclerView) bindings[18]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[6]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[5]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[7]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[4]
            , (android.widget.HorizontalScrollView) bindings[2]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[14]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[16]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[15]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[19]
            );
        // Uses the field set by the super constructor. Clearing the tag stops it being mistaken
        // for a binding tag, and setRootTag links this binding to the root for later lookup.
        this.rootLayout.setTag(null);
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
            // With nothing else to update, clearing the flag is the whole bind, and
            // hasPendingBindings then reports false.
            mDirtyFlags = 0;
        }
    }

    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
