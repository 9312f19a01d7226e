/*
 * Binds one grid book cell to a HomeAllBookUiState. setUiState stores the state and requests a
 * rebind. executeBindings then reads every display value from the state in one pass and writes it
 * into the card's views. A dirty-flag word links the two: bit 0x1 marks a new state, and bit 0x2
 * marks a full invalidation. Only bit 0x2 also attaches the tap, long-press and action-button
 * listeners. Taps come back through onItemClick and long presses through onItemLongClick; each
 * reads the current state and does nothing when none is set.
 */
package app.binding3;

import android.view.View;

public class BookCoverCardBinding extends app.binding3.ItemHomeAllBooksGridBinding implements app.binding.click.IndexedClickListener.ClickCallback, app.binding.click.IndexedLongClickListener.LongClickCallback {

    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Views that carry an id but no bound expression. coverContainerCardView takes slot 15, the
     * last of the 16 slots that mapBindings fills, and is passed to the superclass as its first
     * view.
     */
    private static final android.util.SparseIntArray sViewsWithIds = new android.util.SparseIntArray();

    static {
        sViewsWithIds.put(com.solviria.app.R.id.coverContainerCardView, 15);
    }
    // views
    private final androidx.appcompat.widget.AppCompatImageView mCoverImage;
    private final androidx.appcompat.widget.AppCompatImageView mSelectImage;
    private final androidx.appcompat.widget.AppCompatTextView mTitle;
    private final com.google.android.material.card.MaterialCardView mCardView;
    private final androidx.appcompat.widget.AppCompatTextView mSubtitle;
    private final androidx.appcompat.widget.AppCompatImageView mCheckIcon;
    private final androidx.appcompat.widget.AppCompatImageView mMenuIcon;
    private final eightbitlab.com.blurview.BlurView mBlurView;
    private final android.widget.FrameLayout mCoverContainer;
    // listeners
    private final android.view.View.OnClickListener mClickListener;
    /**
     * All three listeners are created once in the constructor and attached only when bit 0x2 is
     * set, so replacing the state never rebuilds or reattaches them.
     */
    private final android.view.View.OnLongClickListener mLongClickListener;
    private final android.view.View.OnClickListener mMenuClickListener;

    public BookCoverCardBinding(androidx.databinding.DataBindingComponent bindingComponent, View root) {
        // mapBindings walks the inflated tree once and returns 16 view references indexed by slot;
        // the private constructor below casts each slot to its view type.
        this(bindingComponent, root, androidx.databinding.ViewDataBinding.mapBindings(bindingComponent, root, 16, sIncludes, sViewsWithIds));
    }
    private BookCoverCardBinding(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 0 is the number of observed fields. None are registered, which is why onFieldChange
        // never reports a change.
        super(bindingComponent, root, 0
            , (com.google.android.material.card.MaterialCardView) bindings[15]
            , (androidx.appcompat.widget.AppCompatImageView) bindings[1]
            , (android.view.View) bindings[11]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[2]
            , (com.google.android.material.progressindicator.CircularProgressIndicator) bindings[7]
            , (androidx.appcompat.widget.AppCompatImageView) bindings[9]
            , (com.google.android.material.button.MaterialButton) bindings[13]
            );
        // Once mapBindings has read the layout tags, each bound view's tag is reset to null.
        this.iconView.setTag(null);
        this.divider.setTag(null);
        this.titleText.setTag(null);
        this.progressIndicator.setTag(null);
        this.actionIcon.setTag(null);
        this.mCoverContainer = (android.widget.FrameLayout) bindings[0];
        this.mCoverContainer.setTag(null);
        this.mCoverImage = (androidx.appcompat.widget.AppCompatImageView) bindings[10];
        this.mCoverImage.setTag(null);
        this.mSelectImage = (androidx.appcompat.widget.AppCompatImageView) bindings[12];
        this.mSelectImage.setTag(null);
        this.mTitle = (androidx.appcompat.widget.AppCompatTextView) bindings[14];
        this.mTitle.setTag(null);
        this.mCardView = (com.google.android.material.card.MaterialCardView) bindings[3];
        this.mCardView.setTag(null);
        this.mSubtitle = (androidx.appcompat.widget.AppCompatTextView) bindings[4];
        this.mSubtitle.setTag(null);
        this.mCheckIcon = (androidx.appcompat.widget.AppCompatImageView) bindings[5];
        this.mCheckIcon.setTag(null);
        this.mMenuIcon = (androidx.appcompat.widget.AppCompatImageView) bindings[6];
        this.mMenuIcon.setTag(null);
        this.mBlurView = (eightbitlab.com.blurview.BlurView) bindings[8];
        this.mBlurView.setTag(null);
        this.actionButton.setTag(null);
        // Tags the root with this binding so the root view can later be mapped back to it.
        setRootTag(root);
        // listeners
        mClickListener = new app.binding.click.IndexedClickListener(this, 1);
        mLongClickListener = new app.binding.click.IndexedLongClickListener(this, 2);
        mMenuClickListener = new app.binding.click.IndexedClickListener(this, 3);
        // Sets bit 0x2, so the first executeBindings pass both binds values and attaches the
        // listeners.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // This assigns rather than ORs, so any pending 0x1 bit is dropped. That is
                // harmless, because executeBindings tests 0x3 and treats 0x2 alone as everything
                // dirty.
                mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Any set bit means a rebind is pending, including the all-ones start value.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable)  {
        boolean variableSet = true;
        // Only variable id 16, the state, belongs to this layout. For any other id nothing is
        // stored and false tells the caller the variable was not taken; an object of the wrong
        // type fails the cast.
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
            // OR keeps a pending 0x2, so a later state change cannot downgrade a full invalidation
            // to a value-only pass.
            mDirtyFlags |= 0x1L;
        }
        // Observers of property 16 on this binding are told before the rebind is requested.
        notifyPropertyChanged(16);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable fields are registered, so there is never a field change to act on.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Flags are copied and cleared under the lock. A setUiState that runs during the rest
            // of this pass sets fresh bits and schedules another pass, so it is not lost.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // The field is read once, so this whole pass uses one state even if setUiState replaces it
        // meanwhile.
        com.solviria.app.page.home.uistate.HomeAllBookUiState uiState = this.uiState;
        int actionIconVisibility = 0;
        int titleTextColor = 0;
        boolean styleShowLoadingIcon = false;
        int blurViewVisibility = 0;
        java.lang.CharSequence titleString = null;
        java.lang.String subtitleText = null;
        boolean styleShowErrorIcon = false;
        boolean uiIsShowMenu = false;
        boolean uiIsShowMarkView = false;
        boolean uiIsShowBlurBadge = false;
        boolean uiIsShowCheckIcon = false;
        app.ui.binding.ImageResData icon = null;
        int selectImageVisibility = 0;
        android.graphics.drawable.Drawable selectImageDrawable = null;
        float coverAlpha = 0;
        java.lang.String accessibilityDescription = null;
        int coverImageVisibility = 0;
        float itemHeight = 0;
        boolean uiIsChecked = false;
        boolean uiIsShowDivider = false;
        int coverMaskColorValue = 0;
        int titleTextVisibility = 0;

        // Bit 0x1 or 0x2 recomputes every value. With a null state every flag stays false and
        // every reference null. The action icon, blur view and cover image then come out GONE, the
        // check box INVISIBLE, the title VISIBLE, the alpha 0 and the background color 0.
        if ((dirtyFlags & 0x3L) != 0) {
            boolean uiIsShowActionIcon = false;
            app.image.source.ColorSpec coverMaskColor = null;
            com.solviria.app.page.home.uistate.BookItemStyle style = null;
            app.image.source.TextSpec title = null;
            boolean uiIsShowCloudBook = false;
            boolean uiIsShowCheckBox = false;
            int titleColorRes = 0;
            boolean iconHasImage = false;

            if (uiState != null) {
                uiIsShowActionIcon = uiState.isInteractive();
                subtitleText = uiState.getReadProgressFormatStr();
                coverMaskColor = uiState.getItemViewBgColor();
                // The height is measured once with the root's context and then applied to the
                // icon, divider and title views, so all three stay the same height.
                itemHeight = uiState.measureItemHeight(getRoot().getContext());
                style = uiState.getItemStatus();
                title = uiState.getTitle();
                uiIsShowMenu = uiState.getShowRetryBtn();
                uiIsChecked = uiState.isChecked();
                uiIsShowMarkView = uiState.getShowReadProgress();
                uiIsShowBlurBadge = uiState.getShowPinnedMark();
                uiIsShowCheckIcon = uiState.getShowWebBookMark();
                icon = uiState.getCover();
                accessibilityDescription = uiState.describeForAccessibility(getRoot().getContext());
                titleColorRes = uiState.getBookNameColor();
                uiIsShowCloudBook = uiState.getShowBookInCloudIcon();
                uiIsShowCheckBox = uiState.getShowCheckBox();
                uiIsShowDivider = false; // the book state has no divider flag: grid cells draw none
            }
            if ((dirtyFlags & 0x3L) != 0) {
                if (uiIsShowActionIcon) {
                        dirtyFlags |= 0x80L;
                }
                else {
                        dirtyFlags |= 0x40L;
                }
            }
            if ((dirtyFlags & 0x3L) != 0) {
                if (uiIsChecked) {
                        dirtyFlags |= 0x20L;
                }
                else {
                        dirtyFlags |= 0x10L;
                }
            }
            if ((dirtyFlags & 0x3L) != 0) {
                if (uiIsShowBlurBadge) {
                        dirtyFlags |= 0x800L;
                }
                else {
                        dirtyFlags |= 0x400L;
                }
            }
            if ((dirtyFlags & 0x3L) != 0) {
                if (uiIsShowCloudBook) {
                        dirtyFlags |= 0x2000L;
                }
                else {
                        dirtyFlags |= 0x1000L;
                }
            }
            if ((dirtyFlags & 0x3L) != 0) {
                if (uiIsShowCheckBox) {
                        dirtyFlags |= 0x8L;
                }
                else {
                        dirtyFlags |= 0x4L;
                }
            }
            // Only the state's interactive flag decides the action icon; GONE also removes it from
            // layout.
            actionIconVisibility = (uiIsShowActionIcon) ? (View.VISIBLE) : (View.GONE);
            // Only the drawable follows the checked flag. The check box's visibility is chosen
            // separately, from getShowCheckBox.
            if (uiIsChecked) {
                selectImageDrawable = androidx.appcompat.content.res.AppCompatResources.getDrawable(mSelectImage.getContext(), com.solviria.app.R.drawable.ic_all_book_choice_checked);
            } else {
                selectImageDrawable = androidx.appcompat.content.res.AppCompatResources.getDrawable(mSelectImage.getContext(), com.solviria.app.R.drawable.ic_all_book_choice_unchecked);
            }
            blurViewVisibility = (uiIsShowBlurBadge) ? (View.VISIBLE) : (View.GONE);
            // getBookNameColor supplies a color resource id, resolved here through the root's
            // context to a packed color int.
            titleTextColor = getRoot().getContext().getColor(titleColorRes);
            coverImageVisibility = (uiIsShowCloudBook) ? (View.VISIBLE) : (View.GONE);
            // INVISIBLE rather than GONE, so a hidden check box keeps its space and the cell does
            // not shift when the box is toggled.
            selectImageVisibility = (uiIsShowCheckBox) ? (View.VISIBLE) : (View.INVISIBLE);
            if (coverMaskColor != null) {
                // With no ColorSpec the value stays 0, which the ColorDrawable below draws as
                // fully transparent.
                coverMaskColorValue = coverMaskColor.resolve(getRoot().getContext());
            }
            if (style != null) {
                // Alpha, loading icon and error icon all come from one BookItemStyle. With no
                // style the cover alpha stays 0 and both icons stay off.
                coverAlpha = style.getCoverAlpha();
                styleShowLoadingIcon = style.getShowLoadingIcon();
                styleShowErrorIcon = style.getShowErrorIcon();
            }
            if (title != null) {
                // The same resolved title fills both titleText and mTitle.
                titleString = title.resolve(getRoot().getContext());
            }
            if (icon != null) {
                // A missing cover counts as having no image, so the title text is shown in its
                // place.
                iconHasImage = icon.hasImage();
            }
            if ((dirtyFlags & 0x3L) != 0) {
                if (!iconHasImage) {
                        dirtyFlags |= 0x200L;
                }
                else {
                        dirtyFlags |= 0x100L;
                }
            }
            // the title text stands in for the cover while there is no image
            titleTextVisibility = (!iconHasImage) ? (View.VISIBLE) : (View.GONE);
        }
        if ((dirtyFlags & 0x3L) != 0) {

            // Every view write below runs on bit 0x1 or 0x2, so each state change rewrites all of
            // them, not only those whose values differ.
            app.ui.binding.ViewBindings.setViewHeight(this.iconView, itemHeight);
            app.ui.binding.ViewBindings.loadImage(this.iconView, icon, this.titleText);
            app.ui.binding.ViewBindings.setViewHeight(this.divider, itemHeight);
            app.ui.binding.ViewBindings.setVisible(this.divider, uiIsShowDivider);
            app.ui.binding.ViewBindings.setViewHeight(this.titleText, itemHeight);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.titleText, titleString);
            this.titleText.setTextColor(titleTextColor);
            this.titleText.setVisibility(titleTextVisibility);
            app.ui.binding.ViewBindings.setVisible(this.progressIndicator, styleShowLoadingIcon);
            this.actionIcon.setVisibility(actionIconVisibility);
            app.ui.state.ViewAccessibilityUtils.applyContentDescription(this.mCoverContainer, accessibilityDescription);
            // The container's selected state mirrors isChecked, so state-list drawables on it can
            // react.
            this.mCoverContainer.setSelected(uiIsChecked);
            androidx.databinding.adapters.ViewBindingAdapter.setBackground(this.mCoverContainer, androidx.databinding.adapters.Converters.convertColorToDrawable(coverMaskColorValue));
            this.mCoverImage.setVisibility(coverImageVisibility);
            this.mSelectImage.setVisibility(selectImageVisibility);
            androidx.databinding.adapters.ImageViewBindingAdapter.setImageDrawable(this.mSelectImage, selectImageDrawable);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.mTitle, titleString);
            // The read-progress card follows getShowReadProgress; the subtitle set next holds the
            // formatted progress string.
            app.ui.binding.ViewBindings.setVisible(this.mCardView, uiIsShowMarkView);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.mSubtitle, subtitleText);
            app.ui.binding.ViewBindings.setVisible(this.mCheckIcon, uiIsShowCheckIcon);
            // mMenuIcon follows the style's error-icon flag. The retry flag drives actionButton
            // further down.
            app.ui.binding.ViewBindings.setVisible(this.mMenuIcon, styleShowErrorIcon);
            // Both the visibility and the blur helper take the pinned-mark flag, and the
            // visibility is set first.
            this.mBlurView.setVisibility(blurViewVisibility);
            app.bookshelf.blur.BadgeBlurHelper.enableBlurBadge(mBlurView, uiIsShowBlurBadge);
            app.ui.binding.ViewBindings.setVisible(this.actionButton, uiIsShowMenu);

            // View.setAlpha exists from SDK 11 on, so older builds skip the cover alpha.
            if (getBuildSdkInt() >= 11) {

                this.iconView.setAlpha(coverAlpha);
            }
        }
        // Only a full invalidation reaches here, because setUiState sets just 0x1. The listeners
        // are therefore attached by the constructor's invalidateAll and kept across later state
        // changes.
        if ((dirtyFlags & 0x2L) != 0) {

            // Tap and long press share the container. The action button has its own listener, so
            // its taps reach case 3 instead of case 1.
            app.ui.binding.ViewBindings.setClickListener(this.mCoverContainer, this.mClickListener);
            this.mCoverContainer.setOnLongClickListener(this.mLongClickListener);
            app.ui.binding.ViewBindings.setClickListener(this.actionButton, this.mMenuClickListener);
        }
    }
    // Listener Stub Implementations
    @Override
    public final void onItemClick(int sourceId , android.view.View callbackArg_0) {
        // sourceId picks the source: 1 is the container tap and 3 the action button. Any other id
        // does nothing.
        switch(sourceId) {
            case 1: {
                // uiState
                com.solviria.app.page.home.uistate.HomeAllBookUiState uiState = this.uiState;
                // uiState != null
                boolean uiStateJavaLangObjectNull = false;



                // The local copy means a concurrent setUiState cannot turn the state null between
                // this check and the call.
                uiStateJavaLangObjectNull = (uiState) != (null);
                if (uiStateJavaLangObjectNull) {


                    // A container tap calls triggerAttach on whichever state is bound at the
                    // moment of the tap.
                    uiState.triggerAttach();
                }
                break;
            }
            case 3: {
                // uiState
                com.solviria.app.page.home.uistate.HomeAllBookUiState uiState_1 = this.uiState;
                // uiState != null
                boolean uiStateJavaLangObjectNull_1 = false;



                uiStateJavaLangObjectNull_1 = (uiState_1) != (null);
                if (uiStateJavaLangObjectNull_1) {


                    // A tap on the action button calls triggerDetach instead.
                    uiState_1.triggerDetach();
                }
                break;
            }
        }
    }
    @Override
    public final boolean onItemLongClick(int sourceId , android.view.View callbackArg_0) {
        // uiState
        com.solviria.app.page.home.uistate.HomeAllBookUiState uiState = this.uiState;
        // uiState != null
        boolean uiStateJavaLangObjectNull = false;
        // result
        boolean result = false;


        uiStateJavaLangObjectNull = (uiState) != (null);
        if (uiStateJavaLangObjectNull) {


            // The long press reports whether the book is draggable; with no state the result stays
            // false.
            result = uiState.isDraggable();
        }
        return result;
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): uiState
        flag 1 (0x2L): null
    flag mapping end*/
}
