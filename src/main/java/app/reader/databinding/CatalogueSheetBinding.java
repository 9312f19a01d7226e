/*
 * Binds the sheet layout declared by AbstractCatalogueSheetBinding, with no variables or
 * expressions. It finds 21 views in the inflated hierarchy, passes twenty to the superclass and
 * keeps slot 0 as its own rootLayout field. Its dirty mask has a single invalidate-all bit, and
 * executeBindings only clears it, so a rebind updates no view.
 */
package app.reader.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;
import com.solviria.app.core.uicommon.textview.DrawableCenterTextView;
import com.solviria.app.core.uicommon.widget.MidThicknessTextView;
import com.solviria.app.reader.R;

public class CatalogueSheetBinding extends AbstractCatalogueSheetBinding  {

    private static final ViewDataBinding.IncludedLayouts sIncludes;
    private static final SparseIntArray sViewIds;
    static {
        sIncludes = null;
        // Ids fill slots 1 to 20; slot 0 is not listed, so mapBindings locates it from its tag.
        sViewIds = new SparseIntArray();
        sViewIds.put(R.id.gestureRootView, 1);
        sViewIds.put(R.id.rlyt_top, 2);
        sViewIds.put(R.id.flyt_cancel, 3);
        sViewIds.put(R.id.tv_link_title, 4);
        sViewIds.put(R.id.searchBooksCardView, 5);
        sViewIds.put(R.id.searchTabContainer, 6);
        sViewIds.put(R.id.searchBooksEt, 7);
        sViewIds.put(R.id.catalogueTabCardView, 8);
        sViewIds.put(R.id.catalogueTabView, 9);
        sViewIds.put(R.id.bookmarkTabCardView, 10);
        sViewIds.put(R.id.bookmarkTabView, 11);
        sViewIds.put(R.id.ll_empty, 12);
        sViewIds.put(R.id.tvEmptyTitle, 13);
        sViewIds.put(R.id.catalogue_list_container, 14);
        sViewIds.put(R.id.catalogue_list, 15);
        sViewIds.put(R.id.catalogue_fast_scroll_track, 16);
        sViewIds.put(R.id.catalogue_fast_scroll_thumb, 17);
        sViewIds.put(R.id.bookmark_list_container, 18);
        sViewIds.put(R.id.tvBookmarkCount, 19);
        sViewIds.put(R.id.bookmark_list, 20);
    }
    // views
    private final LinearLayout rootLayout;

    public CatalogueSheetBinding(DataBindingComponent bindingComponent, View root) {
        // 21 slots, covering indices 0 through 20.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 21, sIncludes, sViewIds));
    }
    private CatalogueSheetBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Arguments follow the superclass's parameter order, not slot order. For example, slot 17
        // goes to catalogueFastScrollThumb ahead of slot 16 for the track, so any reordering must
        // keep each name paired with its slot.
        super(bindingComponent, root, 0
            , (RecyclerView) bindings[20]
            , (FrameLayout) bindings[18]
            , (MaterialCardView) bindings[10]
            , (DrawableCenterTextView) bindings[11]
            , (FrameLayout) bindings[17]
            , (FrameLayout) bindings[16]
            , (RecyclerView) bindings[15]
            , (FrameLayout) bindings[14]
            , (MaterialCardView) bindings[8]
            , (DrawableCenterTextView) bindings[9]
            , (FrameLayout) bindings[3]
            , (FrameLayout) bindings[1]
            , (LinearLayout) bindings[12]
            , (RelativeLayout) bindings[2]
            , (MaterialCardView) bindings[5]
            , (DrawableCenterTextView) bindings[7]
            , (FrameLayout) bindings[6]
            , (AppCompatTextView) bindings[19]
            , (AppCompatTextView) bindings[13]
            , (MidThicknessTextView) bindings[4]
        );
        // Slot 0 is held here because no superclass parameter takes it. Its tag is cleared once
        // mapping has used it.
        this.rootLayout = (LinearLayout) bindings[0];
        this.rootLayout.setTag(null);

        // Attaches this binding to the root view, then queues the first pass, which does no view
        // work.
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x1 is the only flag, so assigning it marks everything dirty.
                mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // True from construction until the first executeBindings, since invalidateAll leaves
            // 0x1 set.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable)  {
            // Returns true for any id and stores nothing; executeBindings reads no variable.
            return true;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // The constructor passed 0 observed fields, so no field change is ever reported and no
        // rebind follows.
        switch (localFieldId) {
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            // Clearing the mask is the whole pass: hasPendingBindings turns false and no view
            // changes.
            mDirtyFlags = 0;
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): invalidate all
    flag mapping end*/
}
