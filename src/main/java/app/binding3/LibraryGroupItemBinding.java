/*
 * Binds one library group cell in the home grid from a HomeAllBookGroupUiState. It sets the cell's
 * background, selection and accessibility state, the cover height, the pinned blur badge, the
 * check icon, the group name and the book count. The same state is handed to an included four-book
 * cover binding. setUiState ORs 0x1 into the dirty flags and invalidateAll sets 0x2 while also
 * invalidating the included binding. executeBindings applies state-driven values on either bit,
 * installs click listeners only on 0x2, and always finishes by running the included binding's own
 * pass. A tap calls runAction and a long press returns checkCondition.
 */
package app.binding3;

import android.graphics.drawable.Drawable;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.lifecycle.LifecycleOwner;

import app.binding.click.IndexedClickListener;
import app.binding.click.IndexedLongClickListener;
import app.bookshelf.blur.BadgeBlurHelper;
import app.image.source.ColorSpec;
import app.ui.binding.ViewBindings;
import app.ui.state.CheckableAccessibilityHelper;
import com.google.android.material.card.MaterialCardView;
import com.solviria.app.data.model.domain.group.LibraryGroupInfo;
import com.solviria.app.page.home.uistate.HomeAllBookGroupUiState;

import eightbitlab.com.blurview.BlurView;

public class LibraryGroupItemBinding extends ItemHomeAllBooksGroupGridBinding implements IndexedLongClickListener.LongClickCallback, IndexedClickListener.ClickCallback {
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    private static final SparseIntArray sViewsWithIds;
    static {
        // Sized to the ten binding slots. Slot 1, the cover container, includes the four-book
        // layout, whose binding is placed in slot 7.
        sIncludes = new ViewDataBinding.IncludedLayouts(10);
        sIncludes.setIncludes(1,
            new String[]{"include_four_book_in_dir_item_grid_mode"},
            new int[]{7},
            new int[]{com.solviria.app.R.layout.include_four_book_in_dir_item_grid_mode});
        sViewsWithIds = new SparseIntArray();
        // The cover card and total count views are found by id into slots 8 and 9.
        sViewsWithIds.put(com.solviria.app.R.id.coverContainerCardView, 8);
        sViewsWithIds.put(com.solviria.app.R.id.mcTotalCount, 9);
    }
    // views
    private final FrameLayout container2;
    private final ConstraintLayout coverContainer;
    private final HomeUiStateBinding includedItem;
    private final BlurView blurView;
    private final AppCompatImageView checkIcon;
    private final AppCompatTextView titleView;
    private final AppCompatTextView countView;
    // listeners
    private final View.OnLongClickListener longClickListener;
    private final View.OnClickListener clickListener;

    // bit 0: uiState changed, bit 1: full rebind
    private long mDirtyFlags = -1;
    public LibraryGroupItemBinding(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 10, sIncludes, sViewsWithIds));
    }
    private LibraryGroupItemBinding(
            DataBindingComponent bindingComponent,
             View root,
             Object[] bindings) {
        super(bindingComponent, root, 0
            , (MaterialCardView) bindings[8]
            , (View) bindings[3]
            , (RelativeLayout) bindings[9]
        );
        this.divider.setTag(null);
        this.container2 = (FrameLayout) bindings[0];
        this.container2.setTag(null);
        this.coverContainer = (ConstraintLayout) bindings[1];
        this.coverContainer.setTag(null);
        this.includedItem = (HomeUiStateBinding) bindings[7];
        // Registers the included binding as a child of this one, so rebind requests from it are
        // routed through this binding.
        setContainedBinding(this.includedItem);
        this.blurView = (BlurView) bindings[2];
        this.blurView.setTag(null);
        this.checkIcon = (AppCompatImageView) bindings[4];
        this.checkIcon.setTag(null);
        this.titleView = (AppCompatTextView) bindings[5];
        this.titleView.setTag(null);
        this.countView = (AppCompatTextView) bindings[6];
        this.countView.setTag(null);
        setRootTag(root);
        // listeners
        longClickListener = new IndexedLongClickListener(this, 2);
        clickListener = new IndexedClickListener(this, 1);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
            mDirtyFlags = 0x2L;
        }
        // The included cover is invalidated too, so a full rebind of the cell also redraws its
        // four-book cover.
        this.includedItem.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        // A pending change in the included cover counts as pending for the whole cell.
        if (this.includedItem.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    public void setLifecycleOwner(LifecycleOwner lifecycleOwner) {
        super.setLifecycleOwner(lifecycleOwner);
        // Forwarded so the included binding observes with the same lifecycle owner as this cell.
        this.includedItem.setLifecycleOwner(lifecycleOwner);
    }

    @Override
    public boolean setVariable(int variableId, Object variable)  {
        boolean variableSet;
        // 28 is the only id accepted, the same one setUiState notifies with; other ids return
        // false.
        if (28 == variableId) {
            setUiState((HomeAllBookGroupUiState) variable);
            variableSet = true;
        } else {
            variableSet = false;
        }
        return variableSet;
    }

    @Override
    public final void onItemClick(int index, View view) {
        HomeAllBookGroupUiState thatUiState = this.mUiState;
        if (thatUiState != null) {
            thatUiState.runAction();
        }
    }

    @Override
    public final boolean onItemLongClick(int index, View view) {
        HomeAllBookGroupUiState thatUiState = this.mUiState;
        // With no state the method returns false, so the long press is not reported as consumed.
        return thatUiState != null ? thatUiState.checkCondition() : false;
    }

    public void setUiState(HomeAllBookGroupUiState UiState) {
        this.mUiState = UiState;
        synchronized (this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(28);
        super.requestRebind();
    }

    @Override
    protected void executeBindings() {
        long localDirtyFlags;
        synchronized(this) {
            localDirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        HomeAllBookGroupUiState uiState = this.mUiState;
        // Either a state change or a full rebind makes every state-driven view below be rewritten.
        long uiStateDirtyFlags = localDirtyFlags & 0x3L;
        boolean checked;
        boolean selected;
        boolean blurVisible;
        String title;
        int checkIconVisibility;
        int blurVisibility;
        int backgroundColor;
        String groupName;
        float coverHeight;
        Drawable checkDrawable;
        boolean dividerVisible;
        if (uiStateDirtyFlags != 0) {
            boolean checkVisible;
            ColorSpec colorSpec;
            LibraryGroupInfo groupInfo;
            if (uiState != null) {
                // getCheckable feeds checked and isChecked feeds selected; both go to the
                // accessibility helper, and selected also picks the check drawable and the
                // container's selected state.
                checked = uiState.getCheckable();
                selected = uiState.isChecked();
                checkVisible = uiState.getShowCheckBox();
                colorSpec = uiState.getItemViewBgColor();
                blurVisible = uiState.getShowPinnedMark();
                // The cover height is measured with the root context and applied to the cover
                // container's height.
                coverHeight = uiState.measureItemHeight(getRoot().getContext());
                // Despite the variable name, this count text goes to countView, while the group's
                // name goes to titleView.
                title = uiState.bookCountText(getRoot().getContext());
                dividerVisible = true; // the group state has no divider flag
                groupInfo = uiState.getGroupInfo();
            } else {
                coverHeight = 0.0F;
                title = null;
                checked = false;
                selected = false;
                checkVisible = false;
                colorSpec = null;
                blurVisible = false;
                dividerVisible = false;
                groupInfo = null;
            }
            if (uiStateDirtyFlags != 0) {
                localDirtyFlags |= selected ? 0x8L : 0x4L;
            }
            if ((localDirtyFlags & 0x3L) != 0) {
                localDirtyFlags |= checkVisible ? 0x20L : 0x10L;
            }
            if ((localDirtyFlags & 0x3L) != 0) {
                localDirtyFlags |= blurVisible ? 0x80L : 0x40L;
            }
            // The drawable is loaded on every pass: the checked icon when selected is true,
            // otherwise the unchecked one.
            checkDrawable = selected ? androidx.appcompat.content.res.AppCompatResources.getDrawable(this.checkIcon.getContext(), com.solviria.app.R.drawable.ic_all_book_choice_checked)
                    : androidx.appcompat.content.res.AppCompatResources.getDrawable(this.checkIcon.getContext(), com.solviria.app.R.drawable.ic_all_book_choice_unchecked);
            // The check icon uses INVISIBLE, so it keeps its space when hidden; the blur badge
            // uses GONE and gives up its space.
            checkIconVisibility = checkVisible ? View.VISIBLE : View.INVISIBLE;
            blurVisibility = blurVisible ? View.VISIBLE : View.GONE;
            // A null color spec gives 0, which convertColorToDrawable turns into a fully
            // transparent ColorDrawable background.
            backgroundColor = colorSpec != null ? colorSpec.resolve(getRoot().getContext()) : 0;
            if (groupInfo != null) {
                groupName = groupInfo.getName();
            } else {
                groupName = null;
            }
        } else {
            // These defaults only satisfy definite assignment; every use below is guarded by the
            // same 0x3 test, so they are never applied.
            coverHeight = 0.0F;
            dividerVisible = false;
            checkIconVisibility = 0;
            blurVisibility = 0;
            checkDrawable = null;
            title = null;
            checked = false;
            selected = false;
            groupName = null;
            blurVisible = false;
            backgroundColor = 0;
        }
        if ((localDirtyFlags & 0x3L) != 0) {
            ViewBindings.setVisible(this.divider, dividerVisible);
            this.container2.setSelected(selected);
            androidx.databinding.adapters.ViewBindingAdapter.setBackground(this.container2, androidx.databinding.adapters.Converters.convertColorToDrawable(backgroundColor));
            CheckableAccessibilityHelper.setCheckableForAccessibility(this.container2, checked, selected);
            ViewBindings.setViewHeight(this.coverContainer, coverHeight);
            // The state, possibly null, is handed to the included cover binding, whose own pass
            // runs at the end of this method.
            this.includedItem.setUiState(uiState);
            this.blurView.setVisibility(blurVisibility);
            BadgeBlurHelper.enableBlurBadge(this.blurView, blurVisible);
            this.checkIcon.setVisibility(checkIconVisibility);
            androidx.databinding.adapters.ImageViewBindingAdapter.setImageDrawable(this.checkIcon, checkDrawable);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.titleView, groupName);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.countView, title);
        }
        // The listeners do not depend on the state, so a pass caused only by setUiState leaves
        // them in place.
        if ((localDirtyFlags & 0x2L) != 0) {
            ViewBindings.setClickListener(this.container2, this.clickListener);
            this.container2.setOnLongClickListener(this.longClickListener);
        }
        // binding this included layout.
        ViewDataBinding.executeBindingsOn(this.includedItem);
    }
}
