/*
 * Binds the about page layout to an AboutViewModel, and its only bound behaviour is click handling
 * on three text views. The constructor maps the layout into a 13-slot view array and hands most
 * views to the superclass. It then builds three IndexedClickListener objects that all call back
 * into onItemClick with their own index. Setting the view model and invalidating both set bits in
 * mDirtyFlags under the object lock and request a rebind. executeBindings attaches the listeners
 * only for the invalidate bit, and onItemClick reads the current view model at click time, so
 * swapping the model needs no re-wiring.
 */
package app.binding3;

import android.view.View;

import androidx.annotation.Nullable;

import app.ui.binding.ViewBindings;
import app.binding.click.IndexedClickListener;

public class AboutBinding extends AboutPageBinding implements IndexedClickListener.ClickCallback {

    /**
     * No included layouts, so mapBindings has nothing extra to expand.
     */
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Maps each layout view id to its slot in the array mapBindings returns; slots 0 to 3 are
     * absent here and are the root and the three text views whose tags the constructor clears.
     */
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(com.solviria.app.R.id.iv_logo, 4);
        sViewsWithIds.put(com.solviria.app.R.id.versionName, 5);
        sViewsWithIds.put(com.solviria.app.R.id.llyt_upgrade, 6);
        sViewsWithIds.put(com.solviria.app.R.id.tv_new_version, 7);
        sViewsWithIds.put(com.solviria.app.R.id.tv_upgrade_desc, 8);
        sViewsWithIds.put(com.solviria.app.R.id.btn_update, 9);
        sViewsWithIds.put(com.solviria.app.R.id.llyt_downloading, 10);
        sViewsWithIds.put(com.solviria.app.R.id.tv_download_progress, 11);
        sViewsWithIds.put(com.solviria.app.R.id.sb_download_progress, 12);
    }
    private final android.widget.LinearLayout rootLayout;
    private final android.view.View.OnClickListener updateClickListener;
    private final android.view.View.OnClickListener cancelClickListener;
    private final android.view.View.OnClickListener upgradeClickListener;
    private long mDirtyFlags = -1L;
    public AboutBinding(androidx.databinding.DataBindingComponent bindingComponent, View root) {
        // The size 13 covers slots 0 through 12, and 12 is the highest slot in sViewsWithIds.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 13, sIncludes, sViewsWithIds));
    }
    private AboutBinding(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 0 means no observable fields are tracked, which is why onFieldChange always returns
        // false.
        super(bindingComponent, root, 0
            , (com.google.android.material.button.MaterialButton) bindings[9]
            , (androidx.appcompat.widget.AppCompatImageView) bindings[4]
            , (android.widget.LinearLayout) bindings[10]
            , (android.widget.LinearLayout) bindings[6]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[2]
            , (androidx.appcompat.widget.AppCompatSeekBar) bindings[12]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[1]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[11]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[3]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[7]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[8]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[5]
            );
        this.rootLayout = (android.widget.LinearLayout) bindings[0];
        // The root and the three clickable text views were found by their tags; once each is held
        // in a field, the tags are cleared.
        this.rootLayout.setTag(null);
        this.privacyPolicyText.setTag(null);
        this.termsOfUseText.setTag(null);
        this.icpFilingText.setTag(null);
        setRootTag(root);
        // listeners
        this.updateClickListener = new IndexedClickListener(this, 3);
        this.cancelClickListener = new IndexedClickListener(this, 1);
        this.upgradeClickListener = new IndexedClickListener(this, 2);
        // Replaces the all-ones starting value of mDirtyFlags with the invalidate bit, so the
        // first pass wires the listeners.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Bit 0x2 means rebind everything; bit 0x1 is the view model bit set by
                // setViewModel.
                mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // True while any bit is still set, including the starting -1.
            return mDirtyFlags != 0;
        }
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // 3 is the id of this layout's view model variable; any other id is reported as not
        // handled by returning false.
        if (3 == variableId) {
            setViewModel((com.solviria.app.page.about.AboutViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setViewModel(@Nullable com.solviria.app.page.about.AboutViewModel ViewModel) {
        this.mViewModel = ViewModel;
        synchronized(this) {
            // executeBindings never tests bit 0x1, so the rebind this triggers changes no view;
            // the new model is used by the next click.
            mDirtyFlags |= 0x1L;
        }
        // Tells observers of this binding that property 3 changed.
        notifyPropertyChanged(3);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    public final void onItemClick(int sourceView, android.view.View callbackArg_0) {
        switch(sourceView) {
            case 1: {
                // localize variables for thread safety
                com.solviria.app.page.about.AboutViewModel ViewModel = mViewModel;
                boolean ViewModelJavaLangObjectNull = false;



                // With no view model set, a click on any of the three views does nothing.
                ViewModelJavaLangObjectNull = (ViewModel) != (null);
                if (ViewModelJavaLangObjectNull) {




                    ViewModel.openTermsOfUse();
                }
                break;
            }
            case 2: {
                // localize variables for thread safety
                com.solviria.app.page.about.AboutViewModel ViewModel = mViewModel;
                boolean ViewModelJavaLangObjectNull = false;



                ViewModelJavaLangObjectNull = (ViewModel) != (null);
                if (ViewModelJavaLangObjectNull) {




                    ViewModel.openPrivacyPolicy();
                }
                break;
            }
            case 3: {
                // localize variables for thread safety
                com.solviria.app.page.about.AboutViewModel ViewModel = mViewModel;
                boolean ViewModelJavaLangObjectNull = false;



                ViewModelJavaLangObjectNull = (ViewModel) != (null);
                if (ViewModelJavaLangObjectNull) {




                    ViewModel.openIcpFiling();
                }
                break;
            }
        }
    }
    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Taking and clearing the flags under the lock keeps bits set by another thread during
            // this pass for the next pass rather than losing them.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // Only invalidateAll sets bit 0x2, so listeners are attached on the first pass and after
        // each later invalidate, never by setViewModel alone.
        if ((dirtyFlags & 0x2L) != 0) {

            // The privacy policy text gets index 2, terms of use index 1 and the ICP filing text
            // index 3, matching the onItemClick cases.
            ViewBindings.setClickListener(this.privacyPolicyText, this.upgradeClickListener);
            ViewBindings.setClickListener(this.termsOfUseText, this.cancelClickListener);
            ViewBindings.setClickListener(this.icpFilingText, this.updateClickListener);
        }
    }
}
