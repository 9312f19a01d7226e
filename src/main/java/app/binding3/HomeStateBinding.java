/*
 * Renders one HomeAllBookUiState into a card with a cover image and a title. setState stores the
 * state and sets bit 0x1, and invalidateAll sets 0x2. When either bit is set, executeBindings
 * reads the state's item status, title, name color and cover and pushes them into the views. The
 * cover's alpha comes from the item status, the title text is resolved against the root context,
 * and the title's visibility follows whether the cover has an image. A null state, or any null
 * part of it, falls back to alpha 0, no text and color 0, and the title stays visible.
 */
package app.binding3;

import android.util.SparseIntArray;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import app.image.source.TextSpec;
import app.ui.binding.ImageResData;
import app.ui.binding.ViewBindings;
import com.google.android.material.card.MaterialCardView;
import com.solviria.app.page.home.uistate.BookItemStyle;
import com.solviria.app.page.home.uistate.HomeAllBookUiState;

public class HomeStateBinding extends HomeStateBaseBinding {

    private static final ViewDataBinding.IncludedLayouts includes = null;
    /**
     * Without an id table, all three slots come from binding tags: the card root in 0, the icon in
     * 1 and the title in 2.
     */
    private static final SparseIntArray viewsWithIds = null;


    private final MaterialCardView cardView;

    /**
     * Starting at -1 marks everything dirty, so the first pass binds even before setState.
     */
    private long dirtyFlags = -1;

    public HomeStateBinding(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root,
                ViewDataBinding.mapBindings(bindingComponent, root, 3, includes, viewsWithIds));
    }


    @Override
    public void invalidateAll() {
        synchronized (this) {
            dirtyFlags = (long) 2;
        }
        requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        boolean variableSet = true;
        // Any other variable id is left alone and reported with false.
        if (16 == variableId) {
            setState((HomeAllBookUiState) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setState(HomeAllBookUiState State) {
        this.state = State;
        synchronized (this) {
            dirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(16);
        super.requestRebind();
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized (this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
        HomeAllBookUiState state = this.state;

        float androidxDatabindingViewDataBindingSafeUnboxFloatItemStatusCoverAlpha = 0;
        BookItemStyle itemStatus = null;
        ImageResData itemCover = null;

        TextSpec itemTextState = null;
        // With a null state this stays 0, and no color resource is looked up then.
        int itemState = 0;
        int androidViewViewGetContextGetColorItemStateTextState = 0;
        CharSequence itemTextStateResolve = null;
        boolean itemStateIsZero = false;
        int viewVISIBLEViewGONE = 0;

        // Mask 0x3 covers a new state (0x1) and invalidateAll (0x2); either one recomputes every
        // value from the current state.
        if ((dirtyFlags & 0x3L) != 0) {


            if (state != null) {
                itemStatus = state.getItemStatus();
                itemTextState = state.getTitle();
                itemState = state.getBookNameColor();
                itemCover = state.getCover();
            }


            if (itemStatus != null) {
                // A null item status leaves alpha at 0, which draws the icon fully transparent.
                androidxDatabindingViewDataBindingSafeUnboxFloatItemStatusCoverAlpha = itemStatus.getCoverAlpha();
            }


            if (itemTextState != null) {
                // The TextSpec title becomes display text only after it is resolved against the
                // root view's context.
                itemTextStateResolve = itemTextState.resolve(this.getRoot().getContext());
            }


            if (itemState != 0) {
                androidViewViewGetContextGetColorItemStateTextState = getRoot().getContext().getColor(itemState);
            }


            if (itemCover != null) {
                // Without a cover this flag stays false, so the title stays visible.
                itemStateIsZero = itemCover.hasImage();
            }

            if (itemStateIsZero) {
                dirtyFlags |= 0x4L;
            }
            else {
                dirtyFlags |= 0x8L;
            }


            // the title is hidden once the cover has an image
            viewVISIBLEViewGONE = ((itemStateIsZero) ? (8) : (0));
        }
        if ((dirtyFlags & 0x3L) != 0) {

            // The alpha is applied only when getBuildSdkInt reports 11 or higher.
            if (getBuildSdkInt() >= 11) {
                    this.iconView.setAlpha(androidxDatabindingViewDataBindingSafeUnboxFloatItemStatusCoverAlpha);
            }
            // itemCover can be null here when the state or its cover is missing; the title view is
            // passed along with the icon.
            ViewBindings.loadImage(this.iconView, itemCover, this.titleView);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.titleView, itemTextStateResolve);
            // A color of 0 has zero alpha, so the title text becomes fully transparent whenever
            // the state has no name color.
            this.titleView.setTextColor(androidViewViewGetContextGetColorItemStateTextState);
                this.titleView.setVisibility(viewVISIBLEViewGONE);
        }
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (dirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    private HomeStateBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
                , (AppCompatImageView) bindings[1]
                , (AppCompatTextView) bindings[2]
        );
        this.iconView.setTag(null);
        this.titleView.setTag(null);
        this.cardView = (MaterialCardView) bindings[0];
        this.cardView.setTag(null);
        setRootTag(root);
        // invalidateAll sets 0x2, so the block in executeBindings runs on the first pass with
        // whatever state is present, possibly null.
        invalidateAll();
    }
}
