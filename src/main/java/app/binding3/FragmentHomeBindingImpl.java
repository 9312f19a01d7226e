/*
 * Binds the home fragment layout to a HomeViewModel; the layout includes a title bar as a nested
 * HomeHeaderBinding. The view model set here is passed down to the title bar, and both the
 * lifecycle owner and the pending-binding check also reach into that nested binding. Changes are
 * tracked in a bit mask: 0x1 for a change reported by the title bar, 0x2 for a new view model and
 * 0x4 for a full invalidation. executeBindings forwards the model only for 0x2 or 0x4, but always
 * flushes the title bar's own bindings.
 */
package app.binding3;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.lifecycle.LifecycleOwner;
import androidx.recyclerview.widget.RecyclerView;

import com.solviria.app.R;
import com.solviria.app.page.home.HomeViewModel;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;

public class FragmentHomeBindingImpl extends HomeBaseBinding {

    private static final ViewDataBinding.IncludedLayouts includes;
    private static final SparseIntArray viewsWithIds;
    static {

        // Registers one included layout, include_home_title_bar, under root slot 0; its binding
        // object fills slot 1 of the five slots.
        includes = new ViewDataBinding.IncludedLayouts(5);
        includes.setIncludes(0, new String[] {"include_home_title_bar"}
            , new int[] {1}
            , new int[] {R.layout.include_home_title_bar});

        viewsWithIds = new SparseIntArray();
        viewsWithIds.put(R.id.refreshLayout, 2);
        viewsWithIds.put(R.id.bookLibraryListContainer, 3);
        viewsWithIds.put(R.id.allBooksRecyclerView, 4);
    }


    /**
     * Starting at -1 marks every bit dirty until the first executeBindings.
     */
    private long dirtyFlags = -1;

    public FragmentHomeBindingImpl(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root,
                ViewDataBinding.mapBindings(bindingComponent, root, 5, includes, viewsWithIds));
    }


    @Override
    public void setLifecycleOwner(LifecycleOwner lifecycleOwner) {
        super.setLifecycleOwner(lifecycleOwner);
        // Forwarded so the included title bar binding uses the same lifecycle owner as this
        // binding.
        titleBar.setLifecycleOwner(lifecycleOwner);
    }

    private boolean onChangeTitleBar(HomeHeaderBinding titleBar, int fieldId) {
        // Only field id 0 from the title bar sets bit 0x1; any other id is reported as not
        // handled.
        if (fieldId == 0) {
            synchronized (this) {
                dirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            dirtyFlags = (long) 4;
        }
        titleBar.invalidateAll();
        requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0:
                // Local field 0 is the title bar, registered through setContainedBinding in the
                // constructor, which also explains the local field count of 1.
                return onChangeTitleBar((HomeHeaderBinding) object, fieldId);
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        boolean variableSet = true;
        if (32 == variableId) {
            setViewModel((HomeViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setViewModel(HomeViewModel ViewModel) {
        this.viewModel = ViewModel;
        synchronized (this) {
            dirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(32);
        super.requestRebind();
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized (this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
        HomeViewModel viewModel = this.viewModel;
        // Mask 0x6 combines a new model (0x2) and invalidateAll (0x4). A pass with only 0x1 skips
        // this, so the title bar keeps its current model.
        if ((dirtyFlags & 0x6L) != 0) {

            this.titleBar.setViewModel(viewModel);
        }
        // Runs on every pass, so the title bar's own dirty state is flushed with this binding even
        // when nothing here changed.
        executeBindingsOn(titleBar);
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (dirtyFlags != 0) {
                return true;
            }
        }
        // A clean parent still reports pending work when the included title bar has unbound
        // changes.
        if (titleBar.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    private FragmentHomeBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 1
                , (RecyclerView) bindings[4]
                , (LinearLayout) bindings[3]
                , (LinearLayout) bindings[0]
                , (HomeHeaderBinding) bindings[1]
                , (SmartRefreshLayout) bindings[2]
        );
        this.rightContainer.setTag(null);
        setContainedBinding(this.titleBar);
        setRootTag(root);
        // invalidateAll also invalidates titleBar, so both bindings bind on the first pass.
        invalidateAll();
    }
}
