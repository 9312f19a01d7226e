/*
 * Binds a compact home card to a HomeAllBookUiState, with fewer views than the grid cell and a
 * single tap listener. setUiState stores the state and sets bit 0x1, and invalidateAll sets bit
 * 0x2. executeBindings reads the cover, title, colors, progress string and cloud flag in one pass
 * and writes them into the card. Only a full invalidation attaches the tap listener. A tap reaches
 * onItemClick, which calls triggerAttach on the current state if one is set.
 */
package app.binding3;

import android.view.View;

public class BookItemCardBinding extends app.binding3.HomeCardCompactBinding implements app.binding.click.IndexedClickListener.ClickCallback {

    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final android.util.SparseIntArray sViewsWithIds = new android.util.SparseIntArray();

    static {
        // coverContainerCardView has an id but no expression. It takes slot 8, the last of the 9
        // slots, and is passed to the superclass first.
        sViewsWithIds.put(com.solviria.app.R.id.coverContainerCardView, 8);
    }
    // views
    private final android.widget.FrameLayout mContainer;
    private final com.google.android.material.card.MaterialCardView mCardView;
    private final androidx.appcompat.widget.AppCompatTextView mTitle;
    private final androidx.appcompat.widget.AppCompatImageView mCheckIcon;
    private final androidx.appcompat.widget.AppCompatTextView mSubtitle;
    // listeners
    private final android.view.View.OnClickListener mClickListener;

    public BookItemCardBinding(androidx.databinding.DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, androidx.databinding.ViewDataBinding.mapBindings(bindingComponent, root, 9, sIncludes, sViewsWithIds));
    }
    private BookItemCardBinding(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 0 means no observed fields, which is why onFieldChange always returns false.
        super(bindingComponent, root, 0
            , (com.google.android.material.card.MaterialCardView) bindings[8]
            , (androidx.appcompat.widget.AppCompatImageView) bindings[1]
            , (android.view.View) bindings[6]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[2]
            );
        this.iconView.setTag(null);
        this.divider.setTag(null);
        this.labelText.setTag(null);
        this.mContainer = (android.widget.FrameLayout) bindings[0];
        this.mContainer.setTag(null);
        this.mCardView = (com.google.android.material.card.MaterialCardView) bindings[3];
        this.mCardView.setTag(null);
        this.mTitle = (androidx.appcompat.widget.AppCompatTextView) bindings[4];
        this.mTitle.setTag(null);
        this.mCheckIcon = (androidx.appcompat.widget.AppCompatImageView) bindings[5];
        this.mCheckIcon.setTag(null);
        this.mSubtitle = (androidx.appcompat.widget.AppCompatTextView) bindings[7];
        this.mSubtitle.setTag(null);
        setRootTag(root);
        // listeners
        mClickListener = new app.binding.click.IndexedClickListener(this, 1);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Replaces any pending bits with 0x2, which executeBindings reads as everything
                // dirty.
                mDirtyFlags = 0x2L;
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
        boolean variableSet = true;
        // Only variable 16 belongs to this layout. Other ids leave the state untouched and return
        // false.
        if (16 == variableId) {
            setUiState((com.solviria.app.page.home.uistate.HomeAllBookUiState) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setUiState(com.solviria.app.page.home.uistate.HomeAllBookUiState UiState) {
        this.uiState = UiState;
        synchronized(this) {
            // OR keeps a pending full invalidation from being lost.
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(16);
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
            // Flags are copied and cleared under the lock, so a state set during this pass
            // triggers another pass.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        com.solviria.app.page.home.uistate.HomeAllBookUiState uiState = this.uiState;
        app.ui.binding.ImageResData icon = null;
        java.lang.String subtitleText = null;
        java.lang.String accessibilityDescription = null;
        java.lang.CharSequence titleString = null;
        boolean uiIsShowDivider = false;
        boolean uiIsShowMarkView = false;
        int titleTextColor = 0;
        int checkIconVisibility = 0;
        int coverMaskColorValue = 0;
        float coverAlpha = 0;
        int titleTextVisibility = 0;

        // With a null state the cover and strings stay null. The check icon comes out GONE, the
        // label VISIBLE, the alpha 0 and the background color 0, which is transparent.
        if ((dirtyFlags & 0x3L) != 0) {
            app.image.source.ColorSpec coverMaskColor = null;
            com.solviria.app.page.home.uistate.BookItemStyle style = null;
            app.image.source.TextSpec title = null;
            int titleColorRes = 0;
            boolean uiIsShowCloudBook = false;
            boolean iconHasImage = false;

            if (uiState != null) {
                icon = uiState.getCover();
                subtitleText = uiState.getReadProgressFormatStr();
                coverMaskColor = uiState.getItemViewBgColor();
                accessibilityDescription = uiState.describeForAccessibility(getRoot().getContext());
                style = uiState.getItemStatus();
                title = uiState.getTitle();
                titleColorRes = uiState.getBookNameColor();
                uiIsShowCloudBook = uiState.getShowBookInCloudIcon();
                uiIsShowDivider = false; // the book state has no divider flag
                uiIsShowMarkView = uiState.getShowReadProgress();
            }
            if ((dirtyFlags & 0x3L) != 0) {
                if (uiIsShowCloudBook) {
                        dirtyFlags |= 0x20L;
                }
                else {
                        dirtyFlags |= 0x10L;
                }
            }
            if (icon != null) {
                iconHasImage = icon.hasImage();
            }
            // titleColorRes is a color resource id, resolved through the root's context.
            titleTextColor = getRoot().getContext().getColor(titleColorRes);
            // The check icon follows getShowBookInCloudIcon; GONE also removes it from layout.
            checkIconVisibility = (uiIsShowCloudBook) ? (View.VISIBLE) : (View.GONE);
            if (coverMaskColor != null) {
                coverMaskColorValue = coverMaskColor.resolve(getRoot().getContext());
            }
            if (style != null) {
                // Only the alpha is taken from the style in this layout.
                coverAlpha = style.getCoverAlpha();
            }
            if (title != null) {
                titleString = title.resolve(getRoot().getContext());
            }
            if ((dirtyFlags & 0x3L) != 0) {
                if (!iconHasImage) {
                        dirtyFlags |= 0x8L;
                }
                else {
                        dirtyFlags |= 0x4L;
                }
            }
            // the label stands in for the cover while there is no image
            titleTextVisibility = (!iconHasImage) ? (View.VISIBLE) : (View.GONE);
        }
        if ((dirtyFlags & 0x3L) != 0) {

            // View.setAlpha exists from SDK 11 on, so older builds skip it.
            if (getBuildSdkInt() >= 11) {

                this.iconView.setAlpha(coverAlpha);
            }
            app.ui.binding.ViewBindings.loadImage(this.iconView, icon, this.labelText);
            app.ui.binding.ViewBindings.setVisible(this.divider, uiIsShowDivider);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.labelText, titleString);
            this.labelText.setTextColor(titleTextColor);
            this.labelText.setVisibility(titleTextVisibility);
            app.ui.state.ViewAccessibilityUtils.applyContentDescription(this.mContainer, accessibilityDescription);
            // A background color of 0 gives a transparent ColorDrawable.
            androidx.databinding.adapters.ViewBindingAdapter.setBackground(this.mContainer, androidx.databinding.adapters.Converters.convertColorToDrawable(coverMaskColorValue));
            app.ui.binding.ViewBindings.setVisible(this.mCardView, uiIsShowMarkView);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.mTitle, subtitleText);
            this.mCheckIcon.setVisibility(checkIconVisibility);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.mSubtitle, titleString);
        }
        // Only bit 0x2 attaches the tap listener, so state changes never reattach it.
        if ((dirtyFlags & 0x2L) != 0) {

            app.ui.binding.ViewBindings.setClickListener(this.mContainer, this.mClickListener);
        }
    }
    // Listener Stub Implementations
    @Override
    public final void onItemClick(int sourceId , android.view.View callbackArg_0) {
        // uiState
        com.solviria.app.page.home.uistate.HomeAllBookUiState uiState = this.uiState;
        // uiState != null
        boolean uiStateJavaLangObjectNull = false;



        // The field is read once, so the null check and the call act on the same state.
        uiStateJavaLangObjectNull = (uiState) != (null);
        if (uiStateJavaLangObjectNull) {


            uiState.triggerAttach();
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): uiState
        flag 1 (0x2L): null
    flag mapping end*/
}
