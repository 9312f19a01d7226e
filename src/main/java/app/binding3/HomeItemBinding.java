/*
 * Binds one book cell of the home shelf from a HomeAllBookUiState: cover, titles, author, file
 * type, read progress, pinned and cloud badges, selection check box, loading and error indicators,
 * and a retry button. setUiState sets dirty bit 0x1 and invalidateAll sets 0x2. executeBindings
 * takes and clears the flags under the lock. When either bit is set, it derives every view value
 * from the state and its BookItemStyle; it attaches the three listeners only on a 0x2 pass. Clicks
 * come back through onItemClick and onItemLongClick by source id and are forwarded to whatever
 * state is bound at that moment.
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

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.solviria.app.R;
import com.solviria.app.page.home.uistate.BookItemStyle;
import com.solviria.app.page.home.uistate.HomeAllBookUiState;

import app.binding.click.IndexedClickListener;
import app.binding.click.IndexedLongClickListener;
import app.bookshelf.blur.BadgeBlurHelper;
import app.image.source.ColorSpec;
import app.image.source.TextSpec;
import app.ui.binding.ImageResData;
import app.ui.binding.ViewBindings;
import app.ui.state.ViewAccessibilityUtils;
import eightbitlab.com.blurview.BlurView;

@SuppressWarnings("unchecked")
public class HomeItemBinding extends ItemHomeAllBooksBinding implements IndexedClickListener.ClickCallback, IndexedLongClickListener.LongClickCallback {

    private static final ViewDataBinding.IncludedLayouts bindingInclude = null;
    /**
     * No views are mapped by id here, so all 18 slots of the array are filled from the layout's
     * binding tags.
     */
    private static final SparseIntArray bindingViewIds = null;

    /**
     * Starts with every bit set until the constructor's invalidateAll narrows it to 0x2, so a
     * fresh binding reports pending work.
     */
    private long dirtyFlags = -1L;

    private final FrameLayout rootFrame;
    private final AppCompatImageView iconView;
    private final AppCompatTextView titleView;
    private final AppCompatTextView subtitleView;
    private final AppCompatTextView detailView;
    private final FrameLayout actionFrame;
    private final AppCompatImageView statusIcon;
    private final MaterialCardView cardView;
    private final AppCompatTextView caption;
    private final BlurView blurView;
    private final AppCompatImageView badgeIcon;
    private final AppCompatImageView arrowIcon;
    /**
     * The names do not match the roles. clickListener (source 3) goes on the retry button.
     * longClickListener (source 1) is a plain click listener on the actions row. touchListener
     * (source 2) is the long-press listener on that same row.
     */
    private final View.OnClickListener clickListener;
    private final View.OnClickListener longClickListener;
    private final View.OnLongClickListener touchListener;

    public HomeItemBinding(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 18, bindingInclude, bindingViewIds));
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Bit 0x2 alone passes both the 0x3 mask for view values and the 0x2 test for
            // listeners, so this pass rewrites every view and reattaches the listeners.
            dirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (dirtyFlags == 0L) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        boolean variableSet = true;
        if (16 == variableId) {
            setUiState((HomeAllBookUiState) variable);
        } else {
            variableSet = false;
        }
        return variableSet;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            default:
                return false;
        }
    }

    @Override
    public final void onItemClick(int sourceId, View callbackArg_0) {
        // Each case reads mUiState at click time, so a click after setUiState(null) does nothing.
        // Source ids other than 1 and 3 are ignored.
        switch (sourceId) {
            case 3: {
                HomeAllBookUiState uiState = mUiState;
                if (uiState != null) {
                    uiState.triggerDetach();
                }
                break;
            }
            case 1: {
                HomeAllBookUiState uiState = mUiState;
                if (uiState != null) {
                    uiState.triggerAttach();
                }
                break;
            }
        }
    }

    @Override
    public final boolean onItemLongClick(int sourceId, View callbackArg_0) {
        // Reports the long press as handled only when the state says the item can be dragged, and
        // returns false when no state is bound.
        HomeAllBookUiState uiState = mUiState;
        return uiState != null ? uiState.isDraggable() : false;
    }

    public void setUiState(HomeAllBookUiState uiState) {
        this.mUiState = uiState;
        synchronized (this) {
            // Bit 0x1 refreshes every view value on the next pass but leaves the listeners alone,
            // because those depend on bit 0x2.
            dirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(16);
        super.requestRebind();
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;
        synchronized (this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0L;
        }
        HomeAllBookUiState uiState = mUiState;
        // Both setUiState (0x1) and invalidateAll (0x2) fall inside this mask. For example,
        // dirtyFlags 0x1 passes here while the listener test at the end fails.
        long uiStateDirty = dirtyFlags & 0x3L;
        int authorTextColor;
        int bookInCloudVisibility;
        boolean showPinnedMark;
        boolean interactive;
        boolean showErrorIcon;
        CharSequence title2Text;
        int pinnedMarkVisibility;
        int titleTextColor;
        int checkBoxVisibility;
        boolean showRetryBtn;
        ImageResData cover;
        String readProgressFormatStr;
        int coverTitleVisibility;
        int itemViewBgColor;
        int bookNameColor;
        String contentDescription;
        CharSequence authorText;
        boolean showLoadingIcon;
        CharSequence fileTypeLabelText;
        float coverAlpha;
        int webBookMarkVisibility;
        boolean checked;
        boolean showReadProgress;
        Drawable statusDrawable;
        if (uiStateDirty != 0L) {
            TextSpec author;
            boolean showWebBookMark;
            ColorSpec itemViewBgColorSpec;
            BookItemStyle itemStatus;
            boolean showBookInCloudIcon;
            boolean showCheckBox;
            TextSpec title2;
            TextSpec fileTypeLabel;
            int bookNameColorRes;
            if (uiState != null) {
                author = uiState.getAuthor();
                showWebBookMark = uiState.getShowWebBookMark();
                readProgressFormatStr = uiState.getReadProgressFormatStr();
                itemViewBgColorSpec = uiState.getItemViewBgColor();
                itemStatus = uiState.getItemStatus();
                title2 = uiState.getTitle();
                showRetryBtn = uiState.getShowRetryBtn();
                checked = uiState.isChecked();
                showReadProgress = uiState.getShowReadProgress();
                showPinnedMark = uiState.getShowPinnedMark();
                fileTypeLabel = uiState.getFileTypeLabel();
                interactive = uiState.isInteractive();
                cover = uiState.getCover();
                // The accessibility description is built from the state with the root's context,
                // once per pass.
                contentDescription = uiState.describeForAccessibility(getRoot().getContext());
                bookNameColorRes = uiState.getBookNameColor();
                showBookInCloudIcon = uiState.getShowBookInCloudIcon();
                showCheckBox = uiState.getShowCheckBox();
            } else {
                showCheckBox = false;
                contentDescription = null;
                title2 = null;
                fileTypeLabel = null;
                author = null;
                showWebBookMark = false;
                readProgressFormatStr = null;
                itemViewBgColorSpec = null;
                itemStatus = null;
                showRetryBtn = false;
                checked = false;
                showReadProgress = false;
                showPinnedMark = false;
                interactive = false;
                cover = null;
                showBookInCloudIcon = false;
                bookNameColorRes = 0;
            }
            if (uiStateDirty != 0L) {
                dirtyFlags |= showWebBookMark ? 0x80L : 0x40L;
            }
            if ((dirtyFlags & 0x3L) != 0L) {
                dirtyFlags |= checked ? 0x8L : 0x4L;
            }
            if ((dirtyFlags & 0x3L) != 0L) {
                dirtyFlags |= showPinnedMark ? 0x800L : 0x400L;
            }
            if ((dirtyFlags & 0x3L) != 0L) {
                dirtyFlags |= showBookInCloudIcon ? 0x2000L : 0x1000L;
            }
            if ((dirtyFlags & 0x3L) != 0L) {
                dirtyFlags |= showCheckBox ? 0x20L : 0x10L;
            }
            authorText = author != null ? author.resolve(getRoot().getContext()) : null;
            webBookMarkVisibility = showWebBookMark ? View.VISIBLE : View.GONE;
            if (checked) {
                statusDrawable = androidx.appcompat.content.res.AppCompatResources.getDrawable(statusIcon.getContext(), R.drawable.ic_checked);
            } else {
                statusDrawable = androidx.appcompat.content.res.AppCompatResources.getDrawable(statusIcon.getContext(), R.drawable.ic_unchecked);
            }
            if (showPinnedMark) {
                pinnedMarkVisibility = View.VISIBLE;
            } else {
                pinnedMarkVisibility = View.GONE;
            }
            // getBookNameColor is treated as a color resource id and converted here to a color
            // value through the root context.
            bookNameColor = getRoot().getContext().getColor(bookNameColorRes);
            bookInCloudVisibility = showBookInCloudIcon ? View.VISIBLE : View.GONE;
            // When unchecked, the frame becomes INVISIBLE rather than GONE, so it keeps its layout
            // space. For example, showCheckBox false gives checkBoxVisibility View.INVISIBLE (4),
            // while the pinned mark uses GONE and collapses.
            if (showCheckBox) {
                checkBoxVisibility = View.VISIBLE;
            } else {
                checkBoxVisibility = View.INVISIBLE;
            }
            // A missing background spec gives color 0, which becomes a fully transparent drawable
            // when applied below.
            itemViewBgColor = itemViewBgColorSpec != null ? itemViewBgColorSpec.resolve(getRoot().getContext()) : 0;
            ColorSpec authorTextColorSpec;
            ColorSpec titleTextColorSpec;
            if (itemStatus != null) {
                coverAlpha = itemStatus.getCoverAlpha();
                showLoadingIcon = itemStatus.getShowLoadingIcon();
                showErrorIcon = itemStatus.getShowErrorIcon();
                titleTextColorSpec = itemStatus.getTitleTextColor();
                authorTextColorSpec = itemStatus.getAuthorTextColor();
            } else {
                authorTextColorSpec = null;
                titleTextColorSpec = null;
                // Without a BookItemStyle, coverAlpha is 0, so the cover is drawn fully
                // transparent and both the loading and error indicators stay hidden.
                coverAlpha = 0.0F;
                showLoadingIcon = false;
                showErrorIcon = false;
            }
            if (title2 != null) {
                title2Text = title2.resolve(getRoot().getContext());
            } else {
                title2Text = null;
            }
            fileTypeLabelText = fileTypeLabel != null ? fileTypeLabel.resolve(getRoot().getContext()) : null;
            boolean hasImage;
            if (cover != null) {
                hasImage = cover.hasImage();
            } else {
                // A null cover counts as having no image.
                hasImage = false;
            }
            if (titleTextColorSpec != null) {
                titleTextColor = titleTextColorSpec.resolve(getRoot().getContext());
            } else {
                titleTextColor = 0;
            }
            authorTextColor = authorTextColorSpec != null ? authorTextColorSpec.resolve(getRoot().getContext()) : 0;
            if ((dirtyFlags & 0x3L) != 0L) {
                dirtyFlags |= !hasImage ? 0x200L : 0x100L;
            }
            // the cover title text is only shown while there is no cover image
            coverTitleVisibility = !hasImage ? View.VISIBLE : View.GONE;
        } else {
            // These are placeholders only. The view block below tests the same 0x3 mask, so when
            // this branch runs none of these values reaches a view.
            authorTextColor = 0;
            cover = null;
            title2Text = null;
            contentDescription = null;
            titleTextColor = 0;
            showLoadingIcon = false;
            authorText = null;
            coverAlpha = 0.0F;
            showErrorIcon = false;
            bookNameColor = 0;
            checked = false;
            coverTitleVisibility = 0;
            webBookMarkVisibility = 0;
            showRetryBtn = false;
            itemViewBgColor = 0;
            readProgressFormatStr = null;
            showReadProgress = false;
            statusDrawable = null;
            checkBoxVisibility = 0;
            fileTypeLabelText = null;
            showPinnedMark = false;
            interactive = false;
            pinnedMarkVisibility = 0;
            bookInCloudVisibility = 0;
        }
        if ((dirtyFlags & 0x3L) != 0L) {
            // View.setAlpha exists only from API level 11, hence the guard.
            if (getBuildSdkInt() >= 11) {
                icon.setAlpha(coverAlpha);
            }
            ViewBindings.loadImage(icon, cover, message);
            message.setTextColor(bookNameColor);
            // message and titleView show the same resolved title. message takes bookNameColor,
            // while titleView takes the style's title color.
            androidx.databinding.adapters.TextViewBindingAdapter.setText(message, title2Text);
            message.setVisibility(coverTitleVisibility);
            ViewBindings.setVisible(progress, showLoadingIcon);
            actions.setSelected(checked);
            ViewAccessibilityUtils.applyContentDescription(actions, contentDescription);
            // The row background is a drawable built from the resolved background color.
            androidx.databinding.adapters.ViewBindingAdapter.setBackground(actions, androidx.databinding.adapters.Converters.convertColorToDrawable(itemViewBgColor));
            // errorIcon follows the web book mark flag; the style's error flag drives iconView on
            // the next line.
            errorIcon.setVisibility(webBookMarkVisibility);
            ViewBindings.setVisible(iconView, showErrorIcon);
            titleView.setTextColor(titleTextColor);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(titleView, title2Text);
            subtitleView.setTextColor(authorTextColor);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(subtitleView, authorText);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(detailView, fileTypeLabelText);
            actionFrame.setVisibility(checkBoxVisibility);
            androidx.databinding.adapters.ImageViewBindingAdapter.setImageDrawable(statusIcon, statusDrawable);
            ViewBindings.setVisible(cardView, showReadProgress);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(caption, readProgressFormatStr);
            // The pinned badge gets its visibility from pinnedMarkVisibility (VISIBLE or GONE) and
            // its blur state from the raw showPinnedMark flag.
            blurView.setVisibility(pinnedMarkVisibility);
            BadgeBlurHelper.enableBlurBadge(blurView, showPinnedMark);
            badgeIcon.setVisibility(bookInCloudVisibility);
            ViewBindings.setVisible(arrowIcon, interactive);
            ViewBindings.setVisible(retryButton, showRetryBtn);
        }
        if ((dirtyFlags & 0x2L) != 0L) {
            // Runs only when bit 0x2 is set, normally once from the constructor. A later
            // setUiState never reattaches listeners, which is why the callbacks read mUiState at
            // click time.
            ViewBindings.setClickListener(actions, longClickListener);
            actions.setOnLongClickListener(touchListener);
            ViewBindings.setClickListener(retryButton, clickListener);
        }
    }

    private HomeItemBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The base receives slots 2, 3, 11, 1, 7 and 17. The slots it does not take are stored as
        // private fields below.
        super(bindingComponent, root, 0, (AppCompatImageView) bindings[2], (AppCompatTextView) bindings[3],
                (CircularProgressIndicator) bindings[11], (LinearLayout) bindings[1],
                (AppCompatImageView) bindings[7], (MaterialButton) bindings[17]);
        icon.setTag(null);
        message.setTag(null);
        progress.setTag(null);
        actions.setTag(null);
        errorIcon.setTag(null);
        // Slot 0 is the root frame.
        rootFrame = (FrameLayout) bindings[0];
        rootFrame.setTag(null);
        iconView = (AppCompatImageView) bindings[10];
        iconView.setTag(null);
        titleView = (AppCompatTextView) bindings[12];
        titleView.setTag(null);
        subtitleView = (AppCompatTextView) bindings[13];
        subtitleView.setTag(null);
        detailView = (AppCompatTextView) bindings[14];
        detailView.setTag(null);
        actionFrame = (FrameLayout) bindings[15];
        actionFrame.setTag(null);
        statusIcon = (AppCompatImageView) bindings[16];
        statusIcon.setTag(null);
        cardView = (MaterialCardView) bindings[4];
        cardView.setTag(null);
        caption = (AppCompatTextView) bindings[5];
        caption.setTag(null);
        blurView = (BlurView) bindings[6];
        blurView.setTag(null);
        badgeIcon = (AppCompatImageView) bindings[8];
        badgeIcon.setTag(null);
        arrowIcon = (AppCompatImageView) bindings[9];
        arrowIcon.setTag(null);
        retryButton.setTag(null);
        setRootTag(root);
        // listener ids: 1 item click, 2 item long click, 3 retry click
        clickListener = new IndexedClickListener(this, 3);
        longClickListener = new IndexedClickListener(this, 1);
        touchListener = new IndexedLongClickListener(this, 2);
        invalidateAll();
    }
}
