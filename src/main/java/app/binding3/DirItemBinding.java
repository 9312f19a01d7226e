/*
 * Binds a library group state to a list row whose cover card embeds an included four-book layout.
 * setUiState stores the state and raises bit 0x1, and invalidateAll sets bit 0x2 and also
 * invalidates the included binding. executeBindings derives the check, badge, blur, name and count
 * values, pushes them to the row, hands the same state to the included binding and then flushes
 * that binding in the same pass. Clicks and long clicks on the content layout go to the state.
 */
package app.binding3;

import android.graphics.drawable.Drawable;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.lifecycle.LifecycleOwner;

import com.google.android.material.card.MaterialCardView;
import com.solviria.app.R;
import com.solviria.app.data.model.domain.group.LibraryGroupInfo;
import com.solviria.app.page.home.uistate.HomeAllBookGroupUiState;

import app.binding.click.IndexedClickListener;
import app.binding.click.IndexedLongClickListener;
import app.bookshelf.blur.BadgeBlurHelper;
import app.image.source.ColorSpec;
import app.ui.binding.ViewBindings;
import app.ui.state.CheckableAccessibilityHelper;

import eightbitlab.com.blurview.BlurView;

public class DirItemBinding extends UiStateBinding implements IndexedClickListener.ClickCallback, IndexedLongClickListener.LongClickCallback {

    private static final ViewDataBinding.IncludedLayouts INCLUDED_LAYOUTS;
    private static final SparseIntArray VIEWS_WITH_IDS;
    static {
        // There are ten slots. The include sits under slot 2, the cover card, and its binding
        // lands in slot 9, built from include_four_book_in_dir_item_list_mode. No view is mapped
        // by id, so the id table is null.
        INCLUDED_LAYOUTS = new ViewDataBinding.IncludedLayouts(10);
        INCLUDED_LAYOUTS.setIncludes(2, new String[]{"include_four_book_in_dir_item_list_mode"}, new int[]{9}, new int[]{R.layout.include_four_book_in_dir_item_list_mode});
        VIEWS_WITH_IDS = null;
    }
    // views
    private final FrameLayout rootLayout;
    private final MaterialCardView coverCard;
    private final HomeGuidelineBinding fourBookInclude;
    private final BlurView blurView;
    private final AppCompatTextView nameText;
    private final AppCompatTextView pathText;
    private final FrameLayout checkBoxLayout;
    private final AppCompatImageView checkIcon;
    // listeners
    private final View.OnClickListener clickListener;
    private final View.OnLongClickListener longClickListener;

    private long pendingFlags = -1L;

    public DirItemBinding(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 10, INCLUDED_LAYOUTS, VIEWS_WITH_IDS));
    }

    private DirItemBinding(DataBindingComponent bindingComponent, View root,
                           final Object[] boundValues) {
        super(bindingComponent, root, 0
                , (View) boundValues[4]
                , (LinearLayout) boundValues[1]
        );
        separator.setTag(null);
        contentLayout.setTag(null);
        this.rootLayout = (FrameLayout) boundValues[0];
        this.rootLayout.setTag(null);
        this.coverCard = (MaterialCardView) boundValues[2];
        this.coverCard.setTag(null);
        this.fourBookInclude = (HomeGuidelineBinding) boundValues[9];
        // Registering the included binding makes this binding its container, so rebind requests
        // from the include are routed through this one.
        setContainedBinding(this.fourBookInclude);
        this.blurView = (BlurView) boundValues[3];
        this.blurView.setTag(null);
        this.nameText = (AppCompatTextView) boundValues[5];
        this.nameText.setTag(null);
        this.pathText = (AppCompatTextView) boundValues[6];
        this.pathText.setTag(null);
        this.checkBoxLayout = (FrameLayout) boundValues[7];
        this.checkBoxLayout.setTag(null);
        this.checkIcon = (AppCompatImageView) boundValues[8];
        this.checkIcon.setTag(null);
        this.setRootTag(root);
        // listeners
        this.clickListener = new IndexedClickListener(this, 1);
        this.longClickListener = new IndexedLongClickListener(this, 2);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
                this.pendingFlags = 0x2L;
        }
        // The included binding is invalidated as well, so a full rebind also redraws the cover
        // layout.
        fourBookInclude.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (pendingFlags != 0) {
                return true;
            }
        }
        // Pending work in the included binding counts as pending for this row.
        if (fourBookInclude.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable)  {
        boolean variableSet = true;
        // Only id 28 is accepted, the id setUiState sends through notifyPropertyChanged; other ids
        // return false.
        if (28 == variableId) {
            setUiState((HomeAllBookGroupUiState) variable);
        } else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setLifecycleOwner(LifecycleOwner lifecycleOwner) {
        super.setLifecycleOwner(lifecycleOwner);
        // The included binding gets the same lifecycle owner as this row.
        fourBookInclude.setLifecycleOwner(lifecycleOwner);
    }

    public void setUiState(HomeAllBookGroupUiState uiState) {
        this.uiState = uiState;
        synchronized(this) {
            // ORing keeps a pending 0x2 from the constructor until the first pass.
            pendingFlags |= 1;
        }
        notifyPropertyChanged(28);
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
            // Because the flags are taken and cleared under the lock, a setUiState that races this
            // pass raises 0x1 again and gets its own pass.
            dirtyFlags = pendingFlags;
            pendingFlags = 0;
        }
        final HomeAllBookGroupUiState uiState = this.uiState;
        boolean dataCheckable = false;
        boolean dataSelected = false;
        Drawable dataCheckIconDrawableRes = null;
        int dataBlurVisible = 0;
        int dataBadgeColor = 0;
        boolean dataCheckBoxVisible = false;
        String dataLibraryGroupInfoName = null;
        int dataCheckBoxVisibility = 0;
        boolean dataBadgeIsBlur = false;
        boolean dataShowSeparator = false;
        String dataPathText = null;
        LibraryGroupInfo dataLibraryGroupInfo = null;
        ColorSpec dataBadgeColorSpec = null;

        if ((dirtyFlags & 0x3L) != 0) {
            // With a null state the row shows the unchecked icon, an invisible check box, blur
            // GONE, a transparent background, null name and count text, and a hidden separator,
            // since dataShowSeparator stays false.
            if (uiState != null) {
                dataCheckable = uiState.getCheckable();
                dataSelected = uiState.isChecked();
                dataCheckBoxVisible = uiState.getShowCheckBox();
                dataBadgeColorSpec = uiState.getItemViewBgColor();
                dataBadgeIsBlur = uiState.getShowPinnedMark();
                dataPathText = uiState.bookCountText(getRoot().getContext());
                dataShowSeparator = true; // the group state has no separator flag: list rows always show it
                dataLibraryGroupInfo = uiState.getGroupInfo();
            }
            if ((dirtyFlags & 0x3L) != 0) {
                dirtyFlags |= dataSelected ? 0x8L : 0x4L;
            }
            if ((dirtyFlags & 0x3L) != 0) {
                dirtyFlags |= dataCheckBoxVisible ? 0x20L : 0x10L;
            }
            if ((dirtyFlags & 0x3L) != 0) {
                dirtyFlags |= dataBadgeIsBlur ? 0x80L : 0x40L;
            }

            // The drawable is resolved with the check icon's own context; when nothing is
            // selected, including when no state is bound, ic_unchecked is used.
            dataCheckIconDrawableRes = androidx.appcompat.content.res.AppCompatResources.getDrawable(checkIcon.getContext(), (dataSelected) ? R.drawable.ic_checked : R.drawable.ic_unchecked);

            // INVISIBLE keeps the check box's space in the layout, so the row does not reflow when
            // the box shows or hides. The blur uses GONE and takes no space when off.
            dataCheckBoxVisibility = dataCheckBoxVisible ? View.VISIBLE : View.INVISIBLE;
            dataBlurVisible = dataBadgeIsBlur ? View.VISIBLE : View.GONE;

            // A null color spec gives 0, which the converter below turns into a fully transparent
            // ColorDrawable.
            dataBadgeColor = (dataBadgeColorSpec != null) ? dataBadgeColorSpec.resolve(getRoot().getContext()) : 0;

            dataLibraryGroupInfoName = (dataLibraryGroupInfo != null) ? dataLibraryGroupInfo.getName() : null;
        }
        if ((dirtyFlags & 0x3L) != 0) {
            ViewBindings.setVisible(this.separator, dataShowSeparator);
            this.contentLayout.setSelected(dataSelected);
            androidx.databinding.adapters.ViewBindingAdapter.setBackground(this.contentLayout, androidx.databinding.adapters.Converters.convertColorToDrawable(dataBadgeColor));
            // Selection is applied both as the view's selected state and through the accessibility
            // helper together with the checkable flag.
            CheckableAccessibilityHelper.setCheckableForAccessibility(this.contentLayout, dataCheckable, dataSelected);
            // The included layout receives the same state object before executeBindingsOn below
            // flushes it.
            this.fourBookInclude.setUiState(uiState);
            this.blurView.setVisibility(dataBlurVisible);
            // The pinned flag drives both the blur view's visibility and its blur effect.
            BadgeBlurHelper.enableBlurBadge(this.blurView, dataBadgeIsBlur);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.nameText, dataLibraryGroupInfoName);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.pathText, dataPathText);
            this.checkBoxLayout.setVisibility(dataCheckBoxVisibility);
            androidx.databinding.adapters.ImageViewBindingAdapter.setImageDrawable(this.checkIcon, dataCheckIconDrawableRes);
        }
        // The listeners do not depend on the state, so they are installed only on a full rebind.
        if ((dirtyFlags & 0x2L) != 0) {
            ViewBindings.setClickListener(this.contentLayout, this.clickListener);
            this.contentLayout.setOnLongClickListener(this.longClickListener);
        }
        // Runs the included binding's pending work now, after its state was set above, so both
        // layouts update in one pass.
        executeBindingsOn(fourBookInclude);
    }

    @Override
    public final void onItemClick(int position, View view) {
        boolean uiStateJavaLangObjectNull = false;
        HomeAllBookGroupUiState uiState = this.uiState;
        uiStateJavaLangObjectNull = uiState != null;
        if (uiStateJavaLangObjectNull) {
            // A click made while no state is bound does nothing.
            uiState.runAction();
        }
    }

    @Override
    public final boolean onItemLongClick(int position, View view) {
        boolean uiStateJavaLangObjectNull = false;
        boolean longClickHandled = false;
        HomeAllBookGroupUiState uiState = this.uiState;
        uiStateJavaLangObjectNull = (uiState) != (null);
        if (uiStateJavaLangObjectNull) {
            // The state decides whether the long press is consumed; without a state, false is
            // returned and it is not consumed.
            longClickHandled = uiState.checkCondition();
        } else {
            longClickHandled = false;
        }
        return longClickHandled;
    }
}
