/*
 * Binds the reader's top-menu layout to a ReaderTopMenuUiState. Each time a state is set,
 * executeBindings turns its flags into visibility, enabled state, title text, title color and
 * indicator tint. Two stored dirty bits drive this: 0x1 comes from setUiState and 0x2 from
 * invalidateAll, while higher bits are set only in a local copy to record branch choices. A click
 * on toolbarLayout reaches onItemClick through a PositionClickListener built once in the
 * constructor, and that method reads the current state at click time to invoke the convert-ebook
 * callback.
 */
package app.reader.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import adapters.ColorConverter;

import app.ui.binding.ViewBindings;

import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.solviria.app.reader.BR;
import com.solviria.app.reader.R;
import com.solviria.app.reader.page.uistate.ConvertEbookUiState;
import com.solviria.app.reader.page.uistate.ReaderTopMenuUiState;
import com.solviria.app.reader.page.uistate.TranslationButtonUiState;

import kotlin.Unit;

import kotlin.jvm.functions.Function2;

import listener.PositionClickListener;

public class TranslationMenuBinding extends ShareActionsBinding implements PositionClickListener.ClickCallback {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts includedLayouts = null;

    @Nullable
    private static final SparseIntArray viewsWithIds = new SparseIntArray();

    static {
        // Slots 7 to 16 are views found only by id. Slots 1 to 6 carry expressions and are found
        // by binding tag, and slot 0 is the root, for 17 slots in all.
        viewsWithIds.put(R.id.img_back, 7);
        viewsWithIds.put(R.id.iv_convert, 8);
        viewsWithIds.put(R.id.tv_convert, 9);
        viewsWithIds.put(R.id.iv_original_web_page, 10);
        viewsWithIds.put(R.id.tv_original_web_page, 11);
        viewsWithIds.put(R.id.iv_translate, 12);
        viewsWithIds.put(R.id.translation_upload_progress, 13);
        viewsWithIds.put(R.id.iv_category, 14);
        viewsWithIds.put(R.id.iv_setting, 15);
        viewsWithIds.put(R.id.iv_more, 16);
    }


    /**
     * The superclass takes no parameter for the root (slot 0) or the indicator (slot 4), so this
     * class keeps them; executeBindings sets the indicator's tint.
     */
    @NonNull
    private final FrameLayout rootLayout;
    @NonNull
    private final AppCompatImageView imageIndicator;
    /**
     * Created with this binding as the callback and id 1. The same instance is reattached on every
     * full rebind.
     */
    @NonNull
    private final View.OnClickListener clickCallback;

    private long dirtyFlags = -1L;

    public TranslationMenuBinding(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 17, includedLayouts, viewsWithIds));
    }
    private TranslationMenuBinding(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (AppCompatImageView) bindings[7]
            , (AppCompatImageView) bindings[14]
            , (AppCompatImageView) bindings[8]
            , (AppCompatImageView) bindings[16]
            , (AppCompatImageView) bindings[10]
            , (AppCompatImageView) bindings[15]
            , (AppCompatImageView) bindings[12]
            , (LinearLayout) bindings[3]
            , (LinearLayout) bindings[1]
            , (LinearLayout) bindings[2]
            , (FrameLayout) bindings[6]
            , (CircularProgressIndicator) bindings[13]
            , (AppCompatTextView) bindings[5]
            , (AppCompatTextView) bindings[9]
            , (AppCompatTextView) bindings[11]
            );
        // These tags, and the root's below, are cleared on the views found by tag before
        // setRootTag stores this binding on the root.
        this.actionsLayout.setTag(null);
        this.toolbarLayout.setTag(null);
        this.footerLayout.setTag(null);
        this.rootLayout = (FrameLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.imageIndicator = (AppCompatImageView) bindings[4];
        this.imageIndicator.setTag(null);
        this.progressContainer.setTag(null);
        this.titleView.setTag(null);
        setRootTag(root);
        // Created before invalidateAll so that the pass it schedules finds a listener to attach.
        clickCallback = new PositionClickListener(this, 1);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x2 marks a full rebind. It passes the 0x3 mask like a state change and also
                // reattaches the click listener.
                dirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (dirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        boolean variableSet = true;
        if (BR.uiState == variableId) {
            setUiState((ReaderTopMenuUiState) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }


    @Override
    public final void onItemClick(int position, View clickedView) {
        boolean uiStateJavaLangObjectNull = false;
        ReaderTopMenuUiState uiState = mUiState;
        ConvertEbookUiState uiStateConvertEbookUiState = null;
        Function2<Boolean, Boolean, Unit> uiStateConvertEbookUiStateOnClick = null;
        boolean uiStateJavaLangObjectNull1 = (uiState) != (null);

        uiStateJavaLangObjectNull = (uiState) != (null);
        if (uiStateJavaLangObjectNull) {

            uiStateConvertEbookUiState = uiState.getConvertEbookUiState();

            uiStateJavaLangObjectNull1 = (uiStateConvertEbookUiState) != (null);
            if (uiStateJavaLangObjectNull1) {

                uiStateConvertEbookUiStateOnClick = uiStateConvertEbookUiState.getOnClick();

                uiStateJavaLangObjectNull = (uiStateConvertEbookUiStateOnClick) != (null);
                if (uiStateJavaLangObjectNull) {

                    uiStateConvertEbookUiStateOnClick.invoke(false, false);
                }
            }
        }
    }

    @Override
    public void setUiState(@Nullable ReaderTopMenuUiState UiState) {
        // The field is written before the dirty bit is set, so the pass scheduled below reads this
        // state.
        this.mUiState = UiState;
        synchronized(this) {
            dirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BR.uiState);
        super.requestRebind();
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
        ReaderTopMenuUiState uiState = this.mUiState;
        int uiStateAddToShelfTextRes;
        boolean uiStateAddToShelfEnabled;
        boolean uiStateShowWebBookActions;
        boolean uiStateConvertEbookUiStateIsVisible;
        int colorText1LayoutIdReaderColorText1LayoutIdReaderAddNoteQuotePageTextColor;
        int colorDrawableImageIndicatorColor;
        int uiStateShowWebBookActionsViewVISIBLEViewGONE;
        int uiStateTranslationButtonUiStateVisibleViewVISIBLEViewGONE;

        // With a null state every read falls back to false or 0. All four containers then end up
        // GONE, actionsLayout is disabled, and the reader_color_text_1 color is used.
        if ((dirtyFlags & 0x3L) != 0) {
            ConvertEbookUiState uiStateConvertEbookUiState;
            boolean uiStateWebBookAlreadyAdded;
            TranslationButtonUiState uiStateTranslationButtonUiState;
            if (uiState != null) {
                uiStateConvertEbookUiState = uiState.getConvertEbookUiState();
                uiStateAddToShelfTextRes = uiState.getAddToShelfTextRes();
                uiStateAddToShelfEnabled = uiState.getAddToShelfEnabled();
                uiStateWebBookAlreadyAdded = uiState.isWebBookAlreadyAdded();
                uiStateTranslationButtonUiState = uiState.getTranslationButtonUiState();
                uiStateShowWebBookActions = uiState.getShowWebBookActions();
            }
            else {
                uiStateConvertEbookUiState = null;
                uiStateTranslationButtonUiState = null;
                uiStateAddToShelfTextRes = 0;
                uiStateAddToShelfEnabled = false;
                uiStateWebBookAlreadyAdded = false;
                uiStateShowWebBookActions = false;
            }
            // The bits set in these blocks (0x40 through 0x20000) go only into the local copy and
            // mark which branch each flag took. The one read later is 0x200, which is set as part
            // of 0xA00 only when web-book actions are shown.
            if((dirtyFlags & 0x3L) != 0) {
                if(uiStateWebBookAlreadyAdded) {
                        dirtyFlags |= 0x2080L;
                }
                else {
                        dirtyFlags |= 0x1040L;
                }
            }
            if((dirtyFlags & 0x3L) != 0) {
                if(uiStateShowWebBookActions) {
                        dirtyFlags |= 0xA00L;
                }
                else {
                        dirtyFlags |= 0x500L;
                }
            }
            if (uiStateConvertEbookUiState != null) {
                uiStateConvertEbookUiStateIsVisible = uiStateConvertEbookUiState.isVisible();
            }
            else {
                uiStateConvertEbookUiStateIsVisible = false;
            }
            if((dirtyFlags & 0x3L) != 0) {
                if(uiStateConvertEbookUiStateIsVisible) {
                        dirtyFlags |= 0x20L;
                }
                else {
                        dirtyFlags |= 0x10L;
                }
            }
            // Title text color and indicator tint follow the same choice: once the web book is
            // added, both switch from reader_color_text_1 to
            // reader_add_note_quote_page_text_color.
            colorText1LayoutIdReaderColorText1LayoutIdReaderAddNoteQuotePageTextColor = uiStateWebBookAlreadyAdded
                    ? androidx.databinding.ViewDataBinding.getColorFromResource(this.titleView, R.color.reader_add_note_quote_page_text_color)
                    : androidx.databinding.ViewDataBinding.getColorFromResource(this.titleView, R.color.reader_color_text_1);
            colorDrawableImageIndicatorColor = uiStateWebBookAlreadyAdded
                    ? androidx.databinding.ViewDataBinding.getColorFromResource(this.imageIndicator, R.color.reader_add_note_quote_page_text_color)
                    : androidx.databinding.ViewDataBinding.getColorFromResource(this.imageIndicator, R.color.reader_color_text_1);
            uiStateShowWebBookActionsViewVISIBLEViewGONE = uiStateShowWebBookActions ? View.VISIBLE : View.GONE;
            boolean uiStateTranslationButtonUiStateVisible;
            // A null translation-button state counts as hidden, so progressContainer becomes GONE.
            if (uiStateTranslationButtonUiState != null) {
                uiStateTranslationButtonUiStateVisible = uiStateTranslationButtonUiState.getVisible();
            }
            else {
                uiStateTranslationButtonUiStateVisible = false;
            }
            if((dirtyFlags & 0x3L) != 0) {
                if(uiStateTranslationButtonUiStateVisible) {
                        dirtyFlags |= 0x8000L;
                }
                else {
                        dirtyFlags |= 0x4000L;
                }
            }
            uiStateTranslationButtonUiStateVisibleViewVISIBLEViewGONE = uiStateTranslationButtonUiStateVisible ? View.VISIBLE : View.GONE;
        }
        else {
            uiStateConvertEbookUiStateIsVisible = false;
            colorText1LayoutIdReaderColorText1LayoutIdReaderAddNoteQuotePageTextColor = 0;
            colorDrawableImageIndicatorColor = 0;
            uiStateShowWebBookActionsViewVISIBLEViewGONE = 0;
            uiStateAddToShelfTextRes = 0;
            uiStateAddToShelfEnabled = false;
            uiStateShowWebBookActions = false;
            uiStateTranslationButtonUiStateVisibleViewVISIBLEViewGONE = 0;
        }

        boolean uiStateShowAddToShelf;
        // getShowAddToShelf is read only when web-book actions are shown, because bit 0x200 is set
        // only in that branch. Example: showWebBookActions true and showAddToShelf true give
        // actionsLayout VISIBLE. With showWebBookActions false the bit is absent, and
        // actionsLayout stays GONE whatever showAddToShelf says.
        if ((dirtyFlags & 0x200L) != 0 && uiState != null) {
            uiStateShowAddToShelf = uiState.getShowAddToShelf();
        }
        else {
            uiStateShowAddToShelf = false;
        }

        // The convert button is shown only when it is visible and the web-book actions are hidden.
        boolean showConvertEbook;
        // Example: with convert visible and web-book actions hidden, 0x20 is set and the result is
        // true, so toolbarLayout is VISIBLE. With web-book actions shown the result is false, and
        // footerLayout is VISIBLE instead.
        if ((dirtyFlags & 0x20L) != 0) {
            showConvertEbook = !uiStateShowWebBookActions;
        }
        else {
            showConvertEbook = false;
        }

        int uiStateConvertEbookUiStateIsVisibleViewVISIBLEViewGONE;
        int UiStateShowAddToShelfViewVISIBLEViewGONE;
        if ((dirtyFlags & 0x3L) != 0) {
            // These guards repeat the earlier conditions, so each result is false whenever its
            // prerequisite flag is false, whichever bits were set above.
            if (!uiStateConvertEbookUiStateIsVisible) {
                showConvertEbook = false;
            }
            if (!uiStateShowWebBookActions) {
                uiStateShowAddToShelf = false;
            }
            if((dirtyFlags & 0x3L) != 0) {
                if(showConvertEbook) {
                        dirtyFlags |= 0x8L;
                }
                else {
                        dirtyFlags |= 0x4L;
                }
            }
            if((dirtyFlags & 0x3L) != 0) {
                if(uiStateShowAddToShelf) {
                        dirtyFlags |= 0x20000L;
                }
                else {
                        dirtyFlags |= 0x10000L;
                }
            }
            uiStateConvertEbookUiStateIsVisibleViewVISIBLEViewGONE = showConvertEbook ? View.VISIBLE : View.GONE;
            UiStateShowAddToShelfViewVISIBLEViewGONE = uiStateShowAddToShelf ? View.VISIBLE : View.GONE;
        }
        else {
            // Without 0x3 none of the setters below runs, so these zeros are never applied.
            UiStateShowAddToShelfViewVISIBLEViewGONE = 0;
            uiStateConvertEbookUiStateIsVisibleViewVISIBLEViewGONE = 0;
        }

        if ((dirtyFlags & 0x3L) != 0) {
            // The enabled state and the visibility of actionsLayout are set independently, so the
            // layout can be visible while disabled.
            this.actionsLayout.setEnabled(uiStateAddToShelfEnabled);
            this.actionsLayout.setVisibility(UiStateShowAddToShelfViewVISIBLEViewGONE);
            this.toolbarLayout.setVisibility(uiStateConvertEbookUiStateIsVisibleViewVISIBLEViewGONE);
            this.footerLayout.setVisibility(uiStateShowWebBookActionsViewVISIBLEViewGONE);
            this.progressContainer.setVisibility(uiStateTranslationButtonUiStateVisibleViewVISIBLEViewGONE);
            this.titleView.setText(uiStateAddToShelfTextRes);
            this.titleView.setTextColor(colorText1LayoutIdReaderColorText1LayoutIdReaderAddNoteQuotePageTextColor);
            // setImageTintList needs API 21, so on older builds the indicator keeps whatever tint
            // it already had.
            if (androidx.databinding.ViewDataBinding.getBuildSdkInt() >= 21) {
                this.imageIndicator.setImageTintList(ColorConverter.toColorStateList(colorDrawableImageIndicatorColor));
            }
        }
        if ((dirtyFlags & 0x2L) != 0) {
            // Runs only on a full rebind (0x2). The listener is the same object for every state,
            // so setUiState alone does not reattach it.
            ViewBindings.setClickListener(this.toolbarLayout, clickCallback);
        }
    }
}
