/*
 * Maps the onboarding page layout to its icon and three text views and passes them to the
 * GuestOnboardingPageBinding base. Nothing is data-bound, so each binding pass only clears the
 * dirty flag that invalidateAll raised.
 */
package app.binding3;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.solviria.app.R;

/**
 * Binding of item_home_guest_onboarding_page: one guide page (icon and three texts). It has no
 * variables; the banner adapter fills the views.
 */
public class ItemHomeGuestOnboardingPageBinding extends GuestOnboardingPageBinding {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.iconImage, 1);
        sViewsWithIds.put(R.id.titleText, 2);
        sViewsWithIds.put(R.id.subtitleText, 3);
        sViewsWithIds.put(R.id.actionText, 4);
    }

    private long mDirtyFlags = -1L;

    public ItemHomeGuestOnboardingPageBinding(@Nullable DataBindingComponent bindingComponent, View root) {
        // Five slots: the root at index 0 and the four views whose ids are mapped to indexes 1 to
        // 4 above.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));
    }

    private ItemHomeGuestOnboardingPageBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The base constructor takes the title, subtitle, icon and action views in that order,
        // which differs from the index order, so the casts pick indexes 2, 3, 1 and 4.
        super(bindingComponent, root, 0, (AppCompatTextView) bindings[2], (AppCompatTextView) bindings[3],
                (AppCompatImageView) bindings[1], (AppCompatTextView) bindings[4]);
        ((View) bindings[0]).setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // A single bit is enough because there is no variable bit to keep apart from the full
            // refresh.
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
    public boolean setVariable(int variableId, @Nullable Object variable) {
        // Returns false for every id, so a caller passing any variable learns that it was not
        // taken.
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        // Clearing the flag is the whole pass; without it, hasPendingBindings would keep returning
        // true.
        synchronized (this) {
            mDirtyFlags = 0;
        }
    }
}
