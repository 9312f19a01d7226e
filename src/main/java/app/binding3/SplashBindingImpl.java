/*
 * Binds a splash layout that has only a root FrameLayout. No view is mapped by id or included, so
 * both tables are null and mapBindings makes a single slot. The view model can be stored, but no
 * view reads it, and executeBindings only clears the flags.
 */
package app.binding3;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.solviria.app.page.splashscreen.SplashViewModel;

public class SplashBindingImpl extends SplashBinding {

    private static final ViewDataBinding.IncludedLayouts INCLUDED_LAYOUTS;
    private static final SparseIntArray VIEWS_WITH_IDS;
    static {
        INCLUDED_LAYOUTS = null;
        VIEWS_WITH_IDS = null;
    }
    // views
    private final FrameLayout rootLayout;

    private long pendingFlags = -1L;

    public SplashBindingImpl(DataBindingComponent bindingComponent, View root) {
        // The one slot holds the root view.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 1, INCLUDED_LAYOUTS, VIEWS_WITH_IDS));
    }

    private SplashBindingImpl(DataBindingComponent bindingComponent, View root,
                           final Object[] boundValues) {
        super(bindingComponent, root, 0
        );
        this.rootLayout = (FrameLayout) boundValues[0];
        this.rootLayout.setTag(null);
        this.setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
                // 0x2 marks the first full pass; once executeBindings runs, hasPendingBindings
                // returns false.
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
        // Only id 69 is accepted; other ids return false.
        if (69 == variableId) {
            setViewModel((SplashViewModel) variable);
        } else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setViewModel(SplashViewModel splashViewModel) {
        // Stored in the field declared by SplashBinding without raising a flag, since no binding
        // reads it.
        this.splashViewModel = splashViewModel;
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
