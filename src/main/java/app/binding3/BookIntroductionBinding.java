/*
 * Binds a book detail header from a WebBookDetailHeaderUiState: cover image, title, author, a
 * source count line and an expandable introduction. Three dirty bits drive it: 0x1 when the
 * observed expanded flag changes, 0x2 when a view model is set, and 0x4 on invalidateAll.
 * executeBindings reads and clears the flags under the lock and refreshes the header views only
 * for 0x2 or 0x4; it refreshes the introduction view for any bit. A click on the introduction
 * calls expandIntroduction, and the resulting change to the expanded flag comes back through
 * onChangeExpanded to start the next pass.
 */
package app.binding3;

import android.util.SparseIntArray;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ObservableBoolean;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.card.MaterialCardView;
import com.solviria.app.R;
import com.solviria.app.page.book.detail.web.widget.WebBookIntroductionView;

import app.binding.click.IndexedClickListener;
import app.webbook.detail.WebBookDetailHeaderUiState;
import app.image.source.TextSpec;
import app.ui.binding.ImageResData;
import app.ui.binding.ViewBindings;

@SuppressWarnings("unchecked")
public class BookIntroductionBinding extends ItemWebBookDetailHeaderBinding implements IndexedClickListener.ClickCallback {

    private static final ViewDataBinding.IncludedLayouts bindingInclude = null;
    /**
     * Views with these ids land in slots 8 to 12 of the 13-slot array passed to the private
     * constructor.
     */
    private static final SparseIntArray bindingViewIds;

    static {
        bindingViewIds = new SparseIntArray();
        bindingViewIds.put(R.id.coverHeaderContainer, 8);
        bindingViewIds.put(R.id.blurView, 9);
        bindingViewIds.put(R.id.coverCardView, 10);
        bindingViewIds.put(R.id.tvIntroductionTitle, 11);
        bindingViewIds.put(R.id.sectionDivider, 12);
    }

    private long dirtyFlags = -1L;

    private final ConstraintLayout rootLayout;
    /**
     * The single click listener, with source id 1, is attached to the introduction view only on an
     * invalidateAll pass.
     */
    private final View.OnClickListener clickListener;

    public BookIntroductionBinding(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 13, bindingInclude, bindingViewIds));
    }

    /**
     * Handles local field 0, the expanded ObservableBoolean registered in executeBindings.
     * ObservableBoolean reports value changes with field id 0, and only those set bit 0x1 and
     * return true so that a new pass is scheduled.
     */
    private boolean onChangeExpanded(ObservableBoolean expandedObj, int fieldId) {
        if (fieldId == 0) {
            synchronized (this) {
                dirtyFlags |= 0x1L;
                return true;
            }
        }
        return false;
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Sets bit 0x4 alone. The next pass finds it in both the 0x6 and 0x7 masks, so it
            // rewrites every view and attaches the click listener.
            dirtyFlags = 0x4L;
        }
        requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0:
                return onChangeExpanded((ObservableBoolean) object, fieldId);
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        boolean variableSet = true;
        if (30 == variableId) {
            setViewModel((WebBookDetailHeaderUiState) variable);
        } else {
            variableSet = false;
        }
        return variableSet;
    }

    @Override
    public final void onItemClick(int sourceId, View callbackArg_0) {
        WebBookDetailHeaderUiState viewModel = mViewModel;
        if (viewModel != null) {
            viewModel.expandIntroduction();
        }
    }

    @Override
    public void setViewModel(WebBookDetailHeaderUiState viewModel) {
        this.mViewModel = viewModel;
        synchronized (this) {
            // Bit 0x2 makes the next pass reread every header field. notifyPropertyChanged lets
            // observers of this binding see that the variable changed.
            dirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(30);
        super.requestRebind();
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;
        synchronized (this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0L;
        }
        WebBookDetailHeaderUiState viewModel = mViewModel;
        // Example: if only the expanded flag changed, dirtyFlags is 0x1. anyDirty is then nonzero
        // but the 0x6 test fails, so the header values fall to null placeholders that are never
        // written, because the view block below also tests 0x6.
        long anyDirty = 0x7L & dirtyFlags;
        CharSequence sourceCountString;
        boolean introductionExpanded;
        boolean showIntroduction;
        CharSequence introductionString;
        CharSequence authorString;
        CharSequence titleString;
        ImageResData cover;
        if (anyDirty != 0L) {
            if ((dirtyFlags & 0x6L) != 0L) {
                TextSpec titleSpec;
                TextSpec authorSpec;
                TextSpec sourceCountSpec;
                if (viewModel != null) {
                    titleSpec = viewModel.getTitle();
                    showIntroduction = viewModel.getShowIntroduction();
                    authorSpec = viewModel.getAuthor();
                    sourceCountSpec = viewModel.getSourceCountText();
                    cover = viewModel.getCover();
                } else {
                    showIntroduction = false;
                    titleSpec = null;
                    authorSpec = null;
                    sourceCountSpec = null;
                    cover = null;
                }
                titleString = titleSpec != null ? titleSpec.resolve(getRoot().getContext()) : null;
                authorString = authorSpec != null ? authorSpec.resolve(getRoot().getContext()) : null;
                sourceCountString = sourceCountSpec != null ? sourceCountSpec.resolve(getRoot().getContext()) : null;
            } else {
                showIntroduction = false;
                titleString = null;
                authorString = null;
                sourceCountString = null;
                cover = null;
            }
            TextSpec introductionSpec;
            ObservableBoolean expanded;
            if (viewModel != null) {
                introductionSpec = viewModel.getIntroduction();
                expanded = viewModel.getIntroductionExpanded();
            } else {
                expanded = null;
                introductionSpec = null;
            }
            // Registering under local field 0 swaps the observed ObservableBoolean whenever the
            // view model changes, and a null stops the observation. This keeps later toggles
            // routed to onChangeExpanded.
            updateRegistration(0, expanded);
            if (introductionSpec != null) {
                introductionString = introductionSpec.resolve(getRoot().getContext());
            } else {
                introductionString = null;
            }
            // A missing expanded flag counts as collapsed.
            if (expanded != null) {
                introductionExpanded = expanded.get();
            } else {
                introductionExpanded = false;
            }
        } else {
            introductionExpanded = false;
            showIntroduction = false;
            cover = null;
            titleString = null;
            authorString = null;
            sourceCountString = null;
            introductionString = null;
        }
        if ((0x6L & dirtyFlags) != 0L) {
            ViewBindings.loadImage(coverImage, cover, status);
            // Both the status view and the title view receive the resolved title text.
            androidx.databinding.adapters.TextViewBindingAdapter.setText(status, titleString);
            ViewBindings.setVisible(infoContainer, showIntroduction);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(subtitle, authorString);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(title, titleString);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(wordCountText, sourceCountString);
        }
        // Only an invalidateAll pass attaches the listener, and the constructor triggers one.
        if ((dirtyFlags & 0x4L) != 0L) {
            introduction.setOnClickListener(clickListener);
        }
        if (anyDirty != 0L) {
            // Runs on any dirty bit, so an expand toggle on its own updates this view with the
            // current text and flag.
            WebBookIntroductionView.updateIntroduction(introduction, introductionString, introductionExpanded, 2);
        }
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

    private BookIntroductionBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Slots 1 to 7 come from the layout and slots 8 to 12 from the id table. A local field
        // count of 1 reserves the slot used by updateRegistration(0, ...).
        super(bindingComponent, root, 1, (AppCompatImageView) bindings[9], (MaterialCardView) bindings[10],
                (ConstraintLayout) bindings[8], (AppCompatImageView) bindings[1], (AppCompatTextView) bindings[2],
                (ConstraintLayout) bindings[5], (View) bindings[12], (AppCompatTextView) bindings[4],
                (AppCompatTextView) bindings[3], (WebBookIntroductionView) bindings[6],
                (AppCompatTextView) bindings[11], (AppCompatTextView) bindings[7]);
        coverImage.setTag(null);
        status.setTag(null);
        infoContainer.setTag(null);
        // Slot 0 is the root layout; it is kept here because the base constructor does not receive
        // it.
        rootLayout = (ConstraintLayout) bindings[0];
        rootLayout.setTag(null);
        subtitle.setTag(null);
        title.setTag(null);
        introduction.setTag(null);
        wordCountText.setTag(null);
        setRootTag(root);
        // Created before invalidateAll so that the first pass can attach it.
        clickListener = new IndexedClickListener(this, 1);
        invalidateAll();
    }
}
