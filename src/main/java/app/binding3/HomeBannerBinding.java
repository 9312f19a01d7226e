/*
 * Binds the home banner section, locating the banner and its rectangle indicator by resource id
 * and the root from slot 0. It binds no data to these views: the view model is only stored for
 * later retrieval, and executeBindings just clears pendingFlags.
 */
package app.binding3;

import android.util.SparseIntArray;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.solviria.app.R;
import com.solviria.app.page.home.HomeViewModel;
import com.youth.banner.Banner;
import com.youth.banner.indicator.RectangleIndicator;

public class HomeBannerBinding extends ItemHomeSectionBannerBinding {

    private static final ViewDataBinding.IncludedLayouts INCLUDED_LAYOUTS;
    private static final SparseIntArray VIEWS_WITH_IDS;
    static {
        INCLUDED_LAYOUTS = null;
        VIEWS_WITH_IDS = new SparseIntArray();
        // Banner and indicator fill slots 1 and 2 of the three-slot array that mapBindings builds;
        // slot 0 is the root.
        VIEWS_WITH_IDS.put(R.id.banner, 1);
        VIEWS_WITH_IDS.put(R.id.indicator, 2);
    }
    // views
    private final ConstraintLayout rootLayout;

    private long pendingFlags = -1L;

    public HomeBannerBinding(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 3, INCLUDED_LAYOUTS, VIEWS_WITH_IDS));
    }

    private HomeBannerBinding(DataBindingComponent bindingComponent, View root,
                              final Object[] boundValues) {
        super(bindingComponent, root, 0
                , (Banner) boundValues[1]
                , (RectangleIndicator) boundValues[2]
        );
        this.rootLayout = (ConstraintLayout) boundValues[0];
        this.rootLayout.setTag(null);
        this.setRootTag(root);
        // Sets 0x2, replacing the initial -1, so hasPendingBindings returns true until the first
        // pass clears it.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
                this.pendingFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (pendingFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable)  {
        boolean variableSet = true;
        // Only id 32 is accepted; other ids return false.
        if (32 == variableId) {
            setViewModel((HomeViewModel) variable);
        } else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setViewModel(HomeViewModel viewModel) {
        this.viewModel = viewModel;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            pendingFlags = 0;
        }
    }
}
