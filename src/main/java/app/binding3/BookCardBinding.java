/*
 * Binds a search book state to a card row. setItem stores the state and marks it dirty, and the
 * data binding framework later calls executeBindings, which resolves each text spec against the
 * root view's context and pushes text, cover image and visibility to the views. pendingFlags is
 * the state shared by these calls: bit 0x1 means the item changed and bit 0x2 means a full rebind,
 * and it is read and cleared under the object lock. Clicks on the second card come back through
 * onItemClick and go to the bound state.
 */
package app.binding3;

import android.util.SparseIntArray;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.card.MaterialCardView;
import com.solviria.app.R;
import com.solviria.app.core.uicommon.widget.DynamicLinearLayout;

import app.binding.click.IndexedClickListener;
import app.image.source.TextSpec;
import app.ui.binding.ImageResData;
import app.ui.binding.ViewBindings;
import app.search.ui.SearchBookItemUiState;

public class BookCardBinding extends CardListItemBinding implements IndexedClickListener.ClickCallback {

    private static final ViewDataBinding.IncludedLayouts INCLUDED_LAYOUTS;
    /**
     * Maps the two views found by resource id rather than by binding tag to slots 9 and 10 of the
     * array that mapBindings builds.
     */
    private static final SparseIntArray VIEWS_WITH_IDS;
    static {
        INCLUDED_LAYOUTS = null;
        VIEWS_WITH_IDS = new SparseIntArray();
        VIEWS_WITH_IDS.put(R.id.coverContainerCardView, 9);
        VIEWS_WITH_IDS.put(R.id.fileTypeLabelLayout, 10);
    }
    // views
    private final AppCompatTextView labelText;
    // listeners
    private final View.OnClickListener clickListener;

    private long pendingFlags = -1L;

    public BookCardBinding(DataBindingComponent bindingComponent, View root) {
        // mapBindings walks the view tree and fills 11 slots, which the private constructor casts
        // by index.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 11, INCLUDED_LAYOUTS, VIEWS_WITH_IDS));
    }

    private BookCardBinding(DataBindingComponent bindingComponent, View root,
                            final Object[] boundValues) {
        super(bindingComponent, root, 0
                , (MaterialCardView) boundValues[9]
                , (AppCompatImageView) boundValues[1]
                , (AppCompatTextView) boundValues[2]
                , (DynamicLinearLayout) boundValues[10]
                , (MaterialCardView) boundValues[0]
                , (MaterialCardView) boundValues[6]
                , (AppCompatTextView) boundValues[4]
                , (AppCompatTextView) boundValues[8]
                , (AppCompatTextView) boundValues[5]
                , (AppCompatTextView) boundValues[3]
        );
        // Clearing each tag removes the marker mapBindings used to find the view; the two views
        // from the id table keep their tags.
        this.icon.setTag(null);
        this.titleText.setTag(null);
        this.secondCard.setTag(null);
        // labelText exists only in this class, so it is taken from slot 7 here rather than passed
        // to the superclass.
        this.labelText = (AppCompatTextView) boundValues[7];
        this.labelText.setTag(null);
        this.thirdCard.setTag(null);
        this.valueText.setTag(null);
        this.subtitleText.setTag(null);
        this.footerText.setTag(null);
        this.actionText.setTag(null);
        this.setRootTag(root);
        // listeners
        this.clickListener = new IndexedClickListener(this, 1);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
                // This overwrites rather than ORs, so a pending 0x1 is dropped, but 0x2 alone
                // still selects every block in executeBindings.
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
        // Only variable id 54 is accepted, the same id setItem reports through
        // notifyPropertyChanged; any other id returns false so the caller knows it was not
        // applied.
        if (54 == variableId) {
            setItem((SearchBookItemUiState) variable);
        } else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setItem(SearchBookItemUiState item) {
        this.viewModel = item;
        synchronized(this) {
            // ORing keeps a pending 0x2 from the constructor, so an item set before the first pass
            // still gets the click listener installed.
            pendingFlags |= 1;
        }
        notifyPropertyChanged(54);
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
            // Because the flags are taken and cleared under the lock, a setItem that lands during
            // this pass raises 0x1 again and gets its own pass.
            dirtyFlags = pendingFlags;
            pendingFlags = 0;
        }
        final SearchBookItemUiState item = this.viewModel;
        boolean dataThirdCardVisible = false;
        boolean dataSubtitleVisible = false;
        boolean dataFooterVisible = false;
        ImageResData dataIcon = null;
        CharSequence dataValueText = null;
        CharSequence dataFooterText = null;
        CharSequence dataSubtitleText = null;
        CharSequence dataTitleText = null;
        CharSequence dataLabelText = null;

        // Mask 0x3 recomputes the item values after either setItem or invalidateAll. For example,
        // after setItem alone the flags are 0x1, so the views update but the 0x2 listener block is
        // skipped.
        if ((dirtyFlags & 0x3L) != 0) {
            TextSpec valueTextSpec = null;
            TextSpec footerTextSpec = null;
            TextSpec subtitleTextSpec = null;
            TextSpec titleTextSpec = null;
            TextSpec labelTextSpec = null;
            // With a null item every spec stays null, each text resolves to null, both optional
            // flags stay false, and the footer becomes visible.
            if (item != null) {
                valueTextSpec = item.getAuthor();
                dataIcon = item.getCover();
                footerTextSpec = item.getBookSource();
                subtitleTextSpec = item.getPriceFormatText();
                titleTextSpec = item.getTitle();
                dataSubtitleVisible = item.getShowPrice();
                labelTextSpec = item.getOnlineSourceCountText();
                dataThirdCardVisible = item.getShowOnlineSourceCount();
            }
            dataValueText = (valueTextSpec != null) ? valueTextSpec.resolve(getRoot().getContext()) : null;
            // The footer and the online source count card alternate, so exactly one of them is
            // visible for any item.
            dataFooterVisible = !dataThirdCardVisible;
            dataFooterText = (footerTextSpec != null) ? footerTextSpec.resolve(getRoot().getContext()) : null;
            dataSubtitleText = (subtitleTextSpec != null) ? subtitleTextSpec.resolve(getRoot().getContext()) : null;
            dataTitleText = (titleTextSpec != null) ? titleTextSpec.resolve(getRoot().getContext()) : null;
            dataLabelText = (labelTextSpec != null) ? labelTextSpec.resolve(getRoot().getContext()) : null;
        }
        if ((dirtyFlags & 0x3L) != 0) {
            ViewBindings.loadImage(this.icon, dataIcon, this.titleText);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.titleText, dataTitleText);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.labelText, dataLabelText);
            ViewBindings.setVisible(this.thirdCard, dataThirdCardVisible);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.valueText, dataValueText);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.subtitleText, dataSubtitleText);
            ViewBindings.setVisible(this.subtitleText, dataSubtitleVisible);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.footerText, dataFooterText);
            ViewBindings.setVisible(this.footerText, dataFooterVisible);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.actionText, dataTitleText);
        }
        // The listener does not depend on the item, so it is set only on a full rebind: at
        // construction and on invalidateAll.
        if ((dirtyFlags & 0x2L) != 0) {
            ViewBindings.setClickListener(this.secondCard, this.clickListener);
        }
    }

    @Override
    public final void onItemClick(int position, View view) {
        boolean itemJavaLangObjectNull = false;
        SearchBookItemUiState item = this.viewModel;
        // Clicks made before setItem, or after a null item is set, are dropped.
        itemJavaLangObjectNull = (item) != (null);
        if (itemJavaLangObjectNull) {

            item.onItemClick();
        }
    }
}
